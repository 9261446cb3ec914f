/*
 * Drives the camera and face-capture components end to end under Robolectric. Each test mounts a
 * component into the activity, records every event it emits, sets props and calls methods, then
 * checks the event payloads, the saved files and CameraX state read by reflection. The frame is
 * the bitmap put in CameraDevice.image, so pixel colours and box positions are known in advance.
 * tearDown resets that image and the rotation so no test inherits another's frame. Time passes by
 * idling the main looper.
 */
package uts.sdk.modules

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraDevice
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.alexCamera.AlexCameraComponent
import uts.sdk.modules.alexFaceCapture.AlexFaceCaptureComponent
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private lateinit var activity: Activity
    /**
     * Events in the order they were emitted, as (name, payload) pairs. They are filled by the
     * listeners in mount and read by the assertions. Tests clear the list mid-way so that counts
     * and awaits only see later events.
     */
    private val events = mutableListOf<Pair<String, JSONObject>>()

    /** What the camera sees: a white frame with a dark square left of centre. */
    private fun scene(): Bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).also {
        it.eraseColor(Color.WHITE)
        // On the 200×100 frame the square spans x 20..80 and y 30..90. Normalised, that is x 0.1
        // with width 0.3, the face box the face tests expect.
        Canvas(it).drawRect(20f, 30f, 80f, 90f, Paint().also { p -> p.color = Color.BLACK })
    }

    @Before
    fun setUp() {
        activity = TestHost.activity()
        CameraDevice.image = scene()
    }

    @After
    fun tearDown() { CameraDevice.image = null; CameraDevice.rotationDegrees = 0 }

    /**
     * Listeners are attached before the view is mounted and props are set, so a "ready" emitted
     * during start-up is not missed. The view is laid out at 200×100, the size of the scene. The
     * 100 ms of looper time then lets start-up finish before the component is returned.
     */
    private fun <T : UTSComponent<*>> mount(component: T, vararg props: Pair<String, Any>): T {
        for (name in listOf("ready", "photo", "capture", "recordstart", "recordstop", "snapshot", "focus", "face", "error")) {
            // The first argument is a UTSJSONObject whose "raw" key holds the payload as JSON
            // text. The !! makes a missing "raw" fail the test.
            component.hostOn(name) { events.add(name to JSONObject((it[0] as io.dcloud.uts.UTSJSONObject).getString("raw")!!)) }
        }
        activity.addContentView(component.hostMount() as android.view.View, ViewGroup.LayoutParams(200, 100))
        props.forEach { component.hostSetProp(it.first, it.second) }
        run(100)
        return component
    }

    private fun camera() = mount(AlexCameraComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>()))
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns the newest payload of that name, so a repeated event yields the latest one.
     */
    private fun await(name: String): JSONObject { TestHost.await { events.any { it.first == name } }; return events.last { it.first == name }.second }
    private fun names() = events.map { it.first }
    /**
     * Reads the private "camera" field of the component's element and returns its cameraControl.
     * The tests inspect lastFocus, zoomRatio and torch on it.
     */
    private fun control(component: UTSComponent<*>) = ReflectionHelpers.getField<Camera>(component.`$el`, "camera").cameraControl

    @Test
    fun cameraStartsAndStops() {
        val cam = camera()
        // single() demands that mounting emitted exactly one event, and that it was "ready".
        assertEquals("ready", names().single())
        cam.stopCamera()
        run(50)
        cam.takePhoto()
        run(50)
        // A photo asked of a stopped camera is expected to give an error event with code 1003.
        assertEquals(1003, await("error").getInt("code"))
        val later = mount(AlexCameraComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>()), "autoStart" to false)
        // Clearing after the mount means the awaited "ready" can only come from startCamera.
        events.clear()
        later.startCamera()
        await("ready")
    }

    @Test
    fun photoIsTheFrameAtTheAskedQuality() {
        val cam = camera()
        cam.hostSetProp("base64", true)
        cam.takePhoto()
        val photo = await("photo")
        val path = photo.getString("path").removePrefix("file://")
        assertEquals(200, photo.getInt("width"))
        assertTrue(photo.getString("base64").isNotEmpty())
        // Pixel (50, 60) lies inside the black square. Any red value under 40 counts as black, so
        // a small colour drift in the saved file does not fail the check.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(path).getPixel(50, 60).let { if (Color.red(it) < 40) Color.BLACK else it })
        // photoQuality set on the started camera reaches the next photo
        CameraDevice.image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).also { b -> for (x in 0 until 200) for (y in 0 until 100) b.setPixel(x, y, Color.rgb(x, y * 2, (x * y) % 256)) }
        val sizes = listOf(5, 90).map { quality ->
            cam.hostSetProp("photoQuality", quality)
            events.clear()
            cam.takePhoto()
            File(await("photo").getString("path").removePrefix("file://")).length()
        }
        // The sizes are printed in the failure message.
        assertTrue("$sizes", sizes[0] < sizes[1])
    }

    @Test
    fun recordsAndStopsWithoutReopeningAStoppedCamera() {
        val cam = camera()
        cam.startRecord()
        await("recordstart")
        // run advances looper time for scheduled work, and the sleep adds real time. Between them
        // the recording lasts long enough for the duration of at least 250 checked below.
        run(1000)
        Thread.sleep(300)
        cam.stopRecord()
        val stop = await("recordstop")
        assertTrue(stop.getInt("duration") >= 250)
        assertTrue(File(stop.getString("path").removePrefix("file://")).length() > 0)
        // stopping the camera during a recording leaves it stopped
        events.clear()
        cam.startRecord()
        await("recordstart")
        cam.stopCamera()
        // The recording is stopped after the camera itself was stopped. "recordstop" must still
        // arrive, and the later photo must fail with code 1002, a different code from the one for
        // a photo on a plainly stopped camera.
        cam.stopRecord()
        await("recordstop")
        run(100)
        cam.takePhoto()
        run(50)
        assertEquals(1002, await("error").getInt("code"))
    }

    @Test
    fun snapshotsFollowTheInterval() {
        val cam = camera()
        cam.hostSetProp("snapshotInterval", 300)
        // An interval of 300 ms has to yield at least two snapshots.
        TestHost.await { events.count { it.first == "snapshot" } >= 2 }
        assertTrue(File(events.last { it.first == "snapshot" }.second.getString("path").removePrefix("file://")).exists())
        cam.hostSetProp("snapshotInterval", 0)
        // After the interval is set to 0, 200 ms lets any snapshot already under way land. The
        // count must then stay fixed across 1.5 s, which is five old intervals.
        run(200)
        val stopped = events.count { it.first == "snapshot" }
        run(1500)
        assertEquals(stopped, events.count { it.first == "snapshot" })
    }

    @Test
    fun focusZoomFlashTorchSwitchAndMirror() {
        val cam = camera()
        // a sensor turned 90° from the view: a point of the view is another point of the sensor
        CameraDevice.rotationDegrees = 90
        cam.focus(0.25, 0.75)
        assertEquals(0.25, await("focus").getDouble("x"), 1e-9)
        // With the sensor turned 90°, view point (0.25, 0.75) is expected to reach the sensor as
        // (0.75, 0.75), while the focus event still reports the view's x of 0.25.
        control(cam).lastFocus.point.let { assertEquals(listOf(0.75f, 0.75f), listOf(it.x, it.y)) }
        val preview = (cam.`$el` as ViewGroup).getChildAt(0)
        // A down and an up at (100, 50), the centre of the 200×100 preview, make a tap that must
        // give the second focus event.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 50f, 0))
        assertEquals(2, events.count { it.first == "focus" })
        cam.hostSetProp("zoom", 2.5)
        assertEquals(2.5f, control(cam).zoomRatio)
        cam.hostSetProp("flash", "torch")
        assertTrue(control(cam).torch)
        cam.hostSetProp("flash", "on")
        // Flash "on" turns the torch off and sets the flash mode on ImageCapture.
        assertFalse(control(cam).torch)
        assertEquals(ImageCapture.FLASH_MODE_ON, ReflectionHelpers.getField<ImageCapture>(cam.`$el`, "imageCapture").flashMode)
        cam.switchCamera()
        run(50)
        // The lens facing is read back from the ProcessCameraProvider instance for the activity.
        assertEquals(CameraSelector.LENS_FACING_FRONT, ProcessCameraProvider.getInstance(activity).get().lensFacing)
        // front camera with mirror: the photo is mirrored, so the square is on the right
        events.clear()
        cam.takePhoto()
        val path = await("photo").getString("path").removePrefix("file://")
        // Mirroring maps x 20..80 to 200-80..200-20, that is 120..180, so pixel (150, 60) must now
        // be dark.
        assertTrue(Color.red(BitmapFactory.decodeFile(path).getPixel(150, 60)) < 40)
    }

    @Test
    fun faceCaptureFindsTheFaceAndTakesPhotos() {
        // The props at mount turn detection on with the back camera. With the scene bitmap, the
        // box should be at x 20/200 = 0.1 with width 60/200 = 0.3.
        val face = mount(AlexFaceCaptureComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>()), "detect" to true, "position" to "back")
        face.startCamera()
        await("ready")
        val seen = await("face")
        assertTrue(seen.getBoolean("hasFace"))
        assertEquals(0.1, seen.getDouble("boxX"), 0.01)
        assertEquals(0.3, seen.getDouble("boxW"), 0.01)
        // an even frame has no face
        CameraDevice.image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE) }
        // Clearing the events makes the next await wait for a face event produced from the white
        // frame.
        events.clear()
        assertFalse(await("face").getBoolean("hasFace"))
        face.takePhoto()
        // On this component a photo is reported as "capture", not "photo".
        assertTrue(File(await("capture").getString("path").removePrefix("file://")).exists())
        face.hostSetProp("zoom", 3)
        face.hostSetProp("torch", true)
        assertEquals(3f, control(face).zoomRatio)
        assertTrue(control(face).torch)
        face.switchCamera()
        run(50)
        assertEquals(CameraSelector.LENS_FACING_FRONT, ProcessCameraProvider.getInstance(activity).get().lensFacing)
        face.stopCamera()
        run(50)
    }

    @Test
    fun frontFaceBoxIsMirroredAndZeroIntervalIsOff() {
        val face = mount(AlexFaceCaptureComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>()), "detect" to true, "position" to "front", "mirror" to true)
        face.startCamera()
        await("ready")
        val seen = await("face")
        // The front camera is mirrored, so the box's left edge moves to 1 - 0.1 - 0.3 = 0.6.
        assertEquals(1 - 0.1 - 0.3, seen.getDouble("boxX"), 0.01)
        // the front preview is mirrored: focus lands on the other side of the sensor
        face.focus(0.25, 0.5)
        // The rotation is 0 here, and mirroring alone moves x 0.25 to 0.75 while y stays at 0.5.
        control(face).lastFocus.point.let { assertEquals(listOf(0.75f, 0.5f), listOf(it.x, it.y)) }
        // A plain camera mounted next to the face component: with an interval of 0 it must emit no
        // snapshot within 1.5 s.
        val cam = camera()
        cam.hostSetProp("snapshotInterval", 0)
        run(1500)
        assertFalse(names().contains("snapshot"))
    }
}
