/*
 * Tests the SVGA player component against a small SVGA file written in setUp: a zip whose
 * movie.spec sets 5 frames at 10 fps and has no images or sprites. mount builds the component,
 * records every emitted event with its first argument and adds the component's view to the
 * activity. Time advances by idling the main looper for set spans, so 100 ms is one frame. The
 * tests check event order, frame sequences, the drawable's cleared flag, dynamic content and the
 * fill and content modes.
 */
package uts.sdk.modules

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.opensource.svgaplayer.SVGADrawable
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.alexSvga.AlexSvgaComponent
import uts.sdk.modules.alexSvga.AlexSvgaNativeView
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SvgaTest {
    private lateinit var activity: Activity
    private lateinit var file: File
    private val events = mutableListOf<Pair<String, Any?>>()
    private lateinit var svga: AlexSvgaComponent

    @Before
    fun setUp() {
        activity = TestHost.activity()
        // a version-1 SVGA file: a zip holding movie.spec, 5 frames at 10 fps
        file = File(activity.cacheDir, "gift.svga")
        // The zip holds a single movie.spec entry and nothing else.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("movie.spec"))
            it.write("""{"ver":"1.1.0","movie":{"viewBox":{"width":100,"height":80},"fps":10,"frames":5},"images":{},"sprites":[]}""".toByteArray())
        }
        svga = mount()
        // Idling gives the mount work posted to the main looper time to run.
        run(50)
    }

    private fun mount(): AlexSvgaComponent {
        val component = AlexSvgaComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        for (name in listOf("loaded", "repeat", "finished", "pause", "error", "frame", "percentage")) {
            component.hostOn(name) { events.add(name to it.firstOrNull()) }
        }
        // The view is mounted at 200×200.
        activity.addContentView(component.hostMount(), ViewGroup.LayoutParams(200, 200))
        return component
    }

    private val view get() = svga.`$el` as AlexSvgaNativeView
    /**
     * Per-frame frame and percentage events are left out, so only lifecycle events remain.
     */
    private fun names() = events.map { it.first }.filter { it != "frame" && it != "percentage" }
    /**
     * Advances the main looper's clock by the given span and runs what falls due.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Pulls the frame index out of each frame event's map.
     */
    private fun frames() = events.filter { it.first == "frame" }.map { (it.second as Map<*, *>)["frame"] }

    /**
     * Sets loops and autoPlay before src, idles for 50 ms, then waits until the file has either
     * loaded or failed.
     */
    private fun load(loops: Int = 1, autoPlay: Boolean = true, src: String = file.absolutePath) {
        svga.hostSetProp("loops", loops)
        svga.hostSetProp("autoPlay", autoPlay)
        svga.hostSetProp("src", src)
        run(50)
        TestHost.await { events.any { it.first == "loaded" || it.first == "error" } }
    }

    @Test
    fun loadsAndPlaysItsLoops() {
        load(loops = 2)
        run(2000)
        // Two loops give one repeat between loaded and finished; each loop lasts 500 ms, so 2000
        // ms covers both.
        assertEquals(listOf("loaded", "repeat", "finished"), names())
        assertEquals(true, (view.drawable as SVGADrawable).cleared)
        // a bad src reports what was asked and what it resolved to
        events.clear()
        svga.hostSetProp("src", "static/missing.svga")
        TestHost.await { events.isNotEmpty() }
        val detail = events.single().second as Map<*, *>
        assertEquals("error", events.single().first)
        assertEquals("static/missing.svga", detail["src"])
        // A relative src is resolved to a path ending in www/static/missing.svga.
        assertTrue((detail["resolvedSrc"] as String).endsWith("www/static/missing.svga"))
    }

    @Test
    fun transportCalls() {
        svga.hostSetProp("isOnChange", true)
        load(autoPlay = false)
        svga.playReverse()
        run(1000)
        // Playing in reverse steps from frame 4 down to 0.
        assertEquals(listOf(4, 3, 2, 1, 0), frames())
        events.clear()
        svga.startAnimationWithRange(1, 2)
        run(1000)
        // The range call produces frames 1 and 2 only.
        assertEquals(listOf(1, 2), frames())
        svga.start()
        run(150)
        svga.pause()
        assertEquals("pause", names().last())
        svga.stopAnimationWithClear(false)
        // Stopping with false leaves the last frame drawn; stopAnimation then clears it.
        assertEquals(false, (view.drawable as SVGADrawable).cleared)
        svga.stopAnimation()
        assertEquals(true, (view.drawable as SVGADrawable).cleared)
        events.clear()
        svga.stepToFrame(3, false)
        svga.stepToPercentage(40, false)
        // stepToPercentage(40) lands on frame 2, and its percentage event reads 0.6, which is (2 +
        // 1) / 5.
        assertEquals(listOf(3, 2), frames())
        assertEquals(0.6, ((events.filter { it.first == "percentage" }.last().second as Map<*, *>)["percentage"] as Number).toDouble(), 1e-9)
    }

    @Test
    fun changeEventsOnlyWhenAsked() {
        load()
        run(1000)
        // Without isOnChange, no frame events are emitted.
        assertEquals(emptyList<Any?>(), frames())
        svga.hostSetProp("isOnChange", true)
        svga.play()
        run(1000)
        assertEquals(listOf(0, 1, 2, 3, 4), frames())
        // One percentage event arrives per frame, so five in all.
        assertEquals(5, events.count { it.first == "percentage" })
    }

    @Test
    fun dynamicContentAndContentMode() {
        load(autoPlay = false)
        val image = File(activity.cacheDir, "avatar.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val dynamic = (view.drawable as SVGADrawable).dynamicItem
        svga.setImage(image.absolutePath, "avatar")
        // The image loads asynchronously, so the test waits until the key appears.
        TestHost.await { dynamic.dynamicImages.containsKey("avatar") }
        svga.setTextWithStyle("Alex", "name", "#f00", 20, "bold", "", 0, 0, 0)
        // The size of 20 reaches the text paint as 20f.
        assertEquals(20f, dynamic.dynamicTexts["name"]!!.second.textSize)
        svga.clearDynamicObjects()
        assertTrue(dynamic.dynamicImages.isEmpty() && dynamic.dynamicTexts.isEmpty())
        svga.setContentMode("aspectFill")
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
    }

    @Test
    fun reusedAfterUnmountStillReportsEvents() {
        svga.hostUnmount()
        // Calling NVLoaded again after unmount sets the component up for reuse.
        svga.NVLoaded()
        load()
        run(2000)
        assertEquals(listOf("loaded", "finished"), names())
    }

    @Test
    fun detachedAndAttachedAgainStillReportsEvents() {
        val parent = view.parent as ViewGroup
        parent.removeView(view)
        parent.addView(view)
        load()
        run(2000)
        assertEquals(listOf("loaded", "finished"), names())
    }

    @Test
    fun percentageAndFillModeRules() {
        assertEquals(0.5, svga.normalizePercentage(50).toDouble(), 0.0)
        // 50 becomes 0.5, 150 is capped at 1, -5 rises to 0, and 1 stays at 1.
        assertEquals(1, svga.normalizePercentage(150))
        assertEquals(0, svga.normalizePercentage(-5))
        assertEquals(1, svga.normalizePercentage(1))
        svga.hostSetProp("fillMode", "Backward")
        svga.hostSetProp("clearsAfterStop", false)
        load()
        run(2000)
        // With Backward fill, frame 0 is left showing after the run ends; with clearsAfterStop
        // false, it is not cleared.
        assertEquals(0, (view.drawable as SVGADrawable).currentFrame)
        assertEquals(false, (view.drawable as SVGADrawable).cleared)
        svga.hostSetProp("fillMode", "Clear")
        svga.play()
        run(2000)
        // Switching to Clear fill clears the drawable once playback ends.
        assertEquals(true, (view.drawable as SVGADrawable).cleared)
    }
}
