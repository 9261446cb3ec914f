/*
 * Tests the launch ad module. setUp writes a 4×4 red PNG into the activity's cache. show() opens
 * the ad with that image, a skip text, a background colour and both callbacks, and mask() finds
 * the ad's FrameLayout in the latest dialog. The tests cover the shown image, text and colour,
 * updating, skipping and hiding, loading from a local HTTP server, and the path and colour
 * helpers.
 */
package uts.sdk.modules

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.alexLaunchAd.X_LAUNCH_AD_EVENT
import uts.sdk.modules.alexLaunchAd.X_LAUNCH_AD_OPTIONSJSONObject
import uts.sdk.modules.alexLaunchAd.X_LAUNCH_AD_UPDATE_OPTIONSJSONObject
import uts.sdk.modules.alexLaunchAd.hideLaunchAdByJs
import uts.sdk.modules.alexLaunchAd.normalizeImagePath
import uts.sdk.modules.alexLaunchAd.parseColorSafe
import uts.sdk.modules.alexLaunchAd.showLaunchAdByJs
import uts.sdk.modules.alexLaunchAd.updateLaunchAdByJs
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LaunchAdTest {
    /**
     * onSkip and onClose both append here, so the list's size counts the calls of either.
     */
    private val calls = mutableListOf<List<Any?>>()
    private lateinit var image: File

    @Before
    fun setUp() {
        val activity = TestHost.activity()
        image = File(activity.cacheDir, "ad.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun show(color: String = "#112233", path: String = image.absolutePath) {
        showLaunchAdByJs(X_LAUNCH_AD_OPTIONSJSONObject().also {
            it.imagePath = path
            it.skipText = "Skip 3"
            it.backgroundColor = color
            it.onSkip = TestHost.callback(calls)
            // The same callback goes to onClose, so a skip that also closes adds two entries.
            it.onClose = TestHost.callback(calls)
        })
        TestHost.idle()
    }

    private fun mask(): FrameLayout {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val decor = dialog.window!!.decorView as ViewGroup
        // Only the decor's direct FrameLayout children are searched, for the one with id 95001.
        // first() fails the test if it is absent.
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<FrameLayout>().first { it.id == 95001 }
    }

    /**
     * The skip text is the mask's second child; the image is the first.
     */
    private fun skipView() = mask().getChildAt(1) as TextView

    @Test
    fun showsImageSkipTextAndBackground() {
        show()
        val mask = mask()
        assertEquals(Color.parseColor("#112233"), (mask.background as ColorDrawable).color)
        assertNotNull((mask.getChildAt(0) as ImageView).drawable)
        assertEquals("Skip 3", skipView().text.toString())
        // an image on a web server
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ad.png") { ex -> image.readBytes().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
        server.start()
        try {
            show(path = "http://127.0.0.1:${server.address.port}/ad.png")
            TestHost.await { (mask().getChildAt(0) as ImageView).drawable != null }
        } finally {
            // The server stops even when the await fails.
            server.stop(0)
        }
    }

    @Test
    fun updateChangesSkipText() {
        show()
        updateLaunchAdByJs(X_LAUNCH_AD_UPDATE_OPTIONSJSONObject().also { it.skipText = "Skip 1" })
        TestHost.idle()
        assertEquals("Skip 1", skipView().text.toString())
    }

    @Test
    fun skipTapCallsSkipThenCloseAndCloses() {
        show()
        val dialog = ShadowDialog.getLatestDialog()
        // A lone ACTION_UP on the skip text is enough to trigger the skip.
        skipView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        TestHost.idle()
        assertEquals(2, calls.size)
        calls.forEach {
            val event = it[0] as X_LAUNCH_AD_EVENT
            assertEquals("skip", event.reason)
            assertEquals("file://" + image.absolutePath, event.imagePath)
        }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun hideCloses() {
        show()
        val dialog = ShadowDialog.getLatestDialog()
        hideLaunchAdByJs()
        TestHost.idle()
        assertFalse(dialog.isShowing)
        // Hiding closes the dialog without calling onSkip or onClose.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun imagePathAndColourRules() {
        assertEquals("file:///a/b.png", normalizeImagePath("/a/b.png"))
        assertEquals("file:///a/b.png", normalizeImagePath("file:///a/b.png"))
        assertEquals("https://x/y.png", normalizeImagePath("https://x/y.png"))
        assertEquals("static/ad.png", normalizeImagePath("static/ad.png"))
        assertEquals("", normalizeImagePath(""))
        // An unparsable colour falls back to the given default. Shown with one, the mask is black,
        // the same result as this fallback with "#000000".
        assertEquals(Color.BLACK, parseColorSafe("not-a-colour", "#000000"))
        show("not-a-colour")
        assertEquals(Color.BLACK, (mask().background as ColorDrawable).color)
    }
}
