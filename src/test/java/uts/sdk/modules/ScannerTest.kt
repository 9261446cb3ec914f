/*
 * Tests the code-scanning module, covering a live camera scan behind a consent dialog, decoding
 * from a file path, a file URL, a Uri and an NV21 buffer, picking an image and checking camera
 * permission. Test images are QR codes drawn with ZXing, and CameraDevice.image sets what the
 * camera sees. Each test starts with CAMERA granted and the FileProvider cache cleared. tearDown
 * closes the camera and clears the image so that no scanner or frame carries over. parentView, the
 * module's scanner overlay, shows whether a scanner is open.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import androidx.camera.core.CameraDevice
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uts.sdk.modules.alexMlkitScannig.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private lateinit var activity: Activity
    private val results = mutableListOf<List<Any?>>()

    @Before
    fun setUp() {
        activity = TestHost.activity()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider caches each authority's folders: each test here has new ones
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
    }

    @After
    fun tearDown() {
        closeCameraByJs()
        // Clearing the frame source keeps the next test's camera from seeing this test's code.
        CameraDevice.image = null
    }

    /** A QR code drawn with ZXing's writer, on a white margin. */
    private fun qr(text: String, size: Int = 240): Bitmap {
        // The ZXing matrix is indexed [x, y], and a set cell is drawn black.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { b ->
            for (x in 0 until size) for (y in 0 until size) b.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * PNG is lossless, so the decoder sees exactly the drawn pixels.
     */
    private fun file(bitmap: Bitmap, name: String = "code.png") = File(activity.filesDir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    /**
     * The scanner counts as open only when parentView is non-null and is a direct child of the
     * window's decor view.
     */
    private fun scannerOpen() = (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).any { d.getChildAt(it) === parentView } } && parentView != null
    /**
     * single() requires exactly one result.
     */
    private fun result() = results.single()[0] as SCANNING_PHOTO_RESULT

    @Test
    fun scannerGetsTheCodeTheCameraSeesOnce() {
        CameraDevice.image = qr("https://example.com/ticket/42")
        // With false, consent hasn't been given, so the modal appears and its positive button
        // gives consent.
        openCameraApiByJs(TestHost.callback(results), false)
        TestHost.idle()
        val modal = ShadowAlertDialog.getLatestAlertDialog()
        modal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.await { results.isNotEmpty() }
        // After reading a code, the scanner closes itself and parentView becomes null.
        TestHost.await { parentView == null }
        // The camera keeps showing the code, yet only one result is reported.
        assertEquals(listOf(listOf<Any?>("https://example.com/ticket/42")), results)
        // consent given: the next open skips the modal; closing reports ""
        results.clear()
        CameraDevice.image = null
        openCameraApiByJs(TestHost.callback(results), true)
        TestHost.idle()
        assertTrue(scannerOpen())
        // The overlay's second child is the close control.
        val close = (parentView!!.getChildAt(1))
        close.performClick()
        assertEquals(listOf(listOf<Any?>("")), results)
        assertNull(parentView)
        // closeCameraByJs, from any thread, closes an open scanner
        openCameraApiByJs(TestHost.callback(results), false)
        TestHost.idle()
        assertTrue(scannerOpen())
        // The close call comes from a background thread; the idle after it lets the close run on
        // the main looper.
        Thread { closeCameraByJs() }.apply { start(); join() }
        TestHost.idle()
        assertNull(parentView)
    }

    @Test
    fun decodesFileUrlAndUri() {
        val image = file(qr("HELLO-FILE"))
        decoderUriPathToQrByJs(image.absolutePath, TestHost.callback(results))
        TestHost.await { results.isNotEmpty() }
        val r = result()
        assertEquals(listOf("HELLO-FILE"), r.rawValues.toList())
        // The width matches the 240-pixel bitmap.
        assertEquals(240, r.width)
        assertEquals(1, r.points.size)
        assertTrue(r.points[0].size >= 3)
        // The code fills the image, so its centre lies within 30 of 120, half the width.
        assertEquals(120.0, r.bounds[0].centerX.toDouble(), 30.0)
        // a photo outside the app's folders
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/code.png")
        image.copyTo(photo, true)
        results.clear()
        urlPathDecoderQrByJs("file://" + photo.absolutePath, TestHost.callback(results))
        TestHost.await { results.isNotEmpty() }
        assertEquals(listOf("HELLO-FILE"), result().rawValues.toList())
        results.clear()
        decoderUriPathToQrByUriByJs(Uri.fromFile(image), TestHost.callback(results))
        TestHost.await { results.isNotEmpty() }
        assertEquals(listOf("HELLO-FILE"), result().rawValues.toList())
        // a picture that can't be read still answers: no codes, no size
        val missing = File(activity.filesDir, "missing.png")
        results.clear()
        decoderUriPathToQrByJs(missing.absolutePath, TestHost.callback(results))
        decoderUriPathToQrByUriByJs(Uri.fromFile(missing), TestHost.callback(results))
        TestHost.await { results.size == 2 }
        results.map { it[0] as SCANNING_PHOTO_RESULT }.forEach { assertEquals(0, it.width); assertTrue(it.rawValues.isEmpty()) }
    }

    private fun <T> await(deferred: Deferred<T>): T {
        TestHost.await { deferred.isCompleted }
        @OptIn(ExperimentalCoroutinesApi::class)
        return deferred.getCompleted()
    }

    @Test
    fun decodesNv21Frame() {
        val bitmap = qr("NV21-FRAME", 200)
        // An NV21 frame holds a 200×200 luma plane followed by interleaved chroma at half that
        // size, so 200*200*3/2 bytes. Chroma stays at the neutral 128, and luma uses 16 for black
        // and 235 for white.
        val luma = ByteArray(200 * 200 * 3 / 2) { 128.toByte() }
        for (y in 0 until 200) for (x in 0 until 200) luma[y * 200 + x] = (if (bitmap.getPixel(x, y) == Color.BLACK) 16 else 235).toByte()
        val found = await(runBlocking { decoderBuffToQrByJs(luma, 200, 200, 0) })!!
        assertEquals(listOf("NV21-FRAME"), found.rawValues.toList())
        // 200*300 equals the 60000 bytes of the frame above; a flat grey frame decodes to no
        // codes.
        val empty = await(runBlocking { decoderBuffToQrByJs(ByteArray(200 * 300) { 128.toByte() }, 200, 200, 0) })!!
        assertTrue(empty.rawValues.isEmpty())
    }

    @Test
    fun chooseImageDecodesThePickedPictureOrNull() {
        // The call starts the picker and hands back a Deferred; idling lets the picker intent
        // start.
        val picked = runBlocking { chooseImageByJs() }
        TestHost.idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Returning RESULT_OK with a file Uri feeds the picked QR image back to the module.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file(qr("PICKED")))))
        assertEquals(listOf("PICKED"), await(picked)!!.rawValues.toList())
        val cancelled = runBlocking { chooseImageByJs() }
        TestHost.idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick resolves to null.
        assertNull(await(cancelled))
    }

    @Test
    fun checksCameraPermission() {
        assertEquals(true, await(runBlocking { checkPermissionsByJs() }))
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        assertEquals(false, await(runBlocking { checkPermissionsByJs() }))
    }

    @Test
    fun consentFlagAndSeveralCodes() {
        // Opens without prior consent, presses the given button and checks that no scanner opened
        // and what the consent key holds.
        fun answerConsent(button: Int, stored: String) {
            openCameraApiByJs(TestHost.callback(results), false)
            TestHost.idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            TestHost.idle()
            assertNull(parentView)
            assertEquals(stored, io.dcloud.uniapp.extapi.getStorageSync("isPrivacyAgreeCamreaByTmui"))
        }
        // refusing consent opens nothing and keeps asking
        answerConsent(AlertDialog.BUTTON_NEGATIVE, "")
        // consent given but the camera refused: no scanner, and the consent is stored as "off"
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        answerConsent(AlertDialog.BUTTON_POSITIVE, "off")
        // two codes side by side
        val two = Bitmap.createBitmap(520, 260, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(Color.WHITE)
            Canvas(it).drawBitmap(qr("LEFT", 240), 10f, 10f, null)
            Canvas(it).drawBitmap(qr("RIGHT", 240), 270f, 10f, null)
        }
        decoderUriPathToQrByJs(file(two, "two.png").absolutePath, TestHost.callback(results))
        TestHost.await { results.isNotEmpty() }
        assertEquals(setOf("LEFT", "RIGHT"), result().rawValues.toSet())
        // Each code gets its own bounds entry.
        assertEquals(2, result().bounds.size)
    }
}
