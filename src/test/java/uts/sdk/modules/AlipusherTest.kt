/*
 * Tests the live pusher component against stubbed pusher and beauty SDK classes, reading the
 * component's private state through ReflectionHelpers. setUp resets two static flags on the native
 * view, mounts the component at 360 by 640 and records the listed events with their detail
 * objects. startPreview() follows the component call with surfaceUp(), which gives the view's
 * SurfaceView a holder with a valid Surface and fires its created and changed callbacks. Props go
 * through hostSetProp followed by 100 ms of looper time before their effect is read, either from
 * the component's resolved values or from the pusher object through sdk.
 */
package uts.sdk.modules

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alivc.live.pusher.AlivcEncodeType
import com.alivc.live.pusher.AlivcLivePusher
import com.alivc.live.pusher.AlivcResolutionEnum
import com.alivc.live.pusher.AlivcLivePushVideoConfig
import com.aliyun.android.libqueen.aiobasic.QueenEngine
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.alexAlipusher.AlexAliPusherNativeView
import uts.sdk.modules.alexAlipusher.AlexAlipusherComponent
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlipusherTest {
    private lateinit var activity: Activity
    private lateinit var pusher: AlexAlipusherComponent
    private val events = mutableListOf<Pair<String, UTSJSONObject>>()

    @Before
    fun setUp() {
        activity = TestHost.activity()
        // the SDK registers once per process: each test is a new process here
        ReflectionHelpers.setStaticField(AlexAliPusherNativeView::class.java, "sdkRegistered", false)
        // Reset with sdkRegistered, for the same reason.
        ReflectionHelpers.setStaticField(AlexAliPusherNativeView::class.java, "baseListenerInstalled", false)
        pusher = AlexAlipusherComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        for (name in listOf("license", "error", "statechange", "prepared", "snapshot", "connectionstarted")) {
            pusher.hostOn(name) { events.add(name to it[0] as UTSJSONObject) }
        }
        // Matches the 360 by 640 size that surfaceUp reports in surfaceChanged.
        activity.addContentView(pusher.hostMount(), ViewGroup.LayoutParams(360, 640))
        run(100)
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val view get() = pusher.`$el` as AlexAliPusherNativeView
    /**
     * The view's private pusher field, typed nullable; the tests dereference it only after a
     * preview has started.
     */
    private val sdk get() = ReflectionHelpers.getField<AlivcLivePusher?>(view, "pusher")

    /** The preview surface comes up, as the window system would create it. */
    private fun surfaceUp() {
        // The view must hold exactly one SurfaceView child.
        val surface = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<SurfaceView>().single()
        // Robolectric's holder has no surface: hand it a real one, as the window system would
        val shadow = shadowOf(surface)
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            val real = object : android.view.Surface(android.graphics.SurfaceTexture(false)) { override fun isValid() = true }
            override fun getSurface() = real
        }
        // Callbacks the view added to Robolectric's holder are copied over, so they still hear
        // events after the swap.
        shadow.fakeSurfaceHolder.callbacks.forEach { holder.addCallback(it) }
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder)
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Format 0 and the mounted 360 by 640 size.
        holder.emitSurfaceChanged(0, 360, 640)
        run(100)
    }

    private fun previewing() = ReflectionHelpers.getField<Boolean>(view, "previewStarted")
    /**
     * All pairs are applied first, then one 100 ms run settles them together.
     */
    private fun props(vararg pairs: Pair<String, Any>) { pairs.forEach { pusher.hostSetProp(it.first, it.second) }; run(100) }
    private fun startPreview() { pusher.startPreview(); run(50); surfaceUp() }
    private fun infos(name: String) = events.filter { it.first == name }.map { it.second }

    @Test
    fun previewStartsAndStops() {
        startPreview()
        assertTrue(previewing())
        pusher.stopPreview()
        run(50)
        assertFalse(previewing())
    }

    @Test
    fun pushIsRefusedWithoutLicence() {
        startPreview()
        events.clear()
        pusher.startPush("rtmp://live.example/app/stream?auth_key=secret")
        run(100)
        // Without a licence the push is refused with -1001, carried in the error event's bitrate
        // field, and no stream starts.
        assertTrue(infos("error").any { it.getNumber("bitrate")!!.toInt() == -1001 })
        assertFalse(pusher.isStreaming())
        events.clear()
        pusher.startPush("")
        // An empty URL is refused at once with 2101, before any looper time.
        assertEquals(2101, infos("error").single().getNumber("bitrate")!!.toInt())
        pusher.restartPush("rtmp://live.example/app/stream")
        pusher.pausePush(); pusher.resumePush(); pusher.stopPush()
        // Restart, pause, resume and stop with no live stream each run, and after a second at
        // least two errors have been reported.
        run(1000)
        assertTrue(infos("error").size >= 2)
        assertEquals(5000, infos("statechange").last().getNumber("code"))
    }

    @Test
    fun licenceFailureIsReported() {
        startPreview()
        // Exactly one licence event arrives during preview, reporting 0 in targetBitrate, along
        // with error 2103 and state code 5000.
        val licence = infos("license").single()
        assertEquals(0, licence.getNumber("targetBitrate")!!.toInt())
        assertTrue(infos("error").any { it.getNumber("bitrate")!!.toInt() == 2103 })
        assertTrue(infos("statechange").any { it.getNumber("code") == 5000 })
    }

    @Test
    fun encoderPropsReachThePusherConfig() {
        // HD, fps 27, h265 and landscape are applied before the preview, and the pusher config
        // must show 720P, 25 fps, a 2000 target bitrate and H265.
        props("mode" to "HD", "fps" to 27, "videoCodec" to "h265", "orientation" to "landscape")
        startPreview()
        val config = sdk!!.getConfig()!!
        val video = config["videoConfig"] as AlivcLivePushVideoConfig
        assertEquals(AlivcResolutionEnum.RESOLUTION_720P, video.resolution)
        assertEquals(25, video.fps)
        assertEquals(2000, config["targetVideoBitrate"])
        assertEquals(AlivcEncodeType.Encode_TYPE_H265, config["videoEncodeType"])
        props("maxBitrate" to 2500)
        // Changing maxBitrate during preview updates the live pusher's target bitrate.
        assertEquals(2500, sdk!!.targetVideoBitrate)
    }

    @Test
    fun cameraTorchAndMirror() {
        props("cameraFacing" to "back")
        startPreview()
        // A back camera means isFrontCamera is false until switchCamera flips it.
        assertFalse(sdk!!.isFrontCamera)
        pusher.setTorch(true)
        assertTrue(sdk!!.isFlash)
        pusher.toggleTorch(false)
        assertFalse(sdk!!.isFlash)
        pusher.switchCamera()
        run(50)
        assertTrue(sdk!!.isFrontCamera)
        // remoteMirror "on" turns pushMirror on in the running pusher.
        props("remoteMirror" to "on")
        assertTrue(sdk!!.pushMirror)
    }

    @Test
    fun beautyReachesTheEngine() {
        props("skinBuffing" to 0.6, "skinSharpen" to 0.2, "skinWhitening" to 1.4)
        startPreview()
        // Extra looper time lets the beauty engine be set up and receive the values before
        // QueenEngine.current is read.
        run(300)
        val engine = QueenEngine.current!!
        assertEquals(0.6f, engine.params[1]!!, 1e-6f)
        assertEquals(0.2f, engine.params[2]!!, 1e-6f)
        // Whitening was set to 1.4 but arrives as 1, so values above 1 are capped.
        assertEquals(1f, engine.params[3]!!, 1e-6f)
        assertEquals(true, engine.enabledTypes[4])
    }

    @Test
    fun snapshotWritesJpegAndStats() {
        startPreview()
        pusher.takeSnapshot()
        TestHost.await { events.any { it.first == "snapshot" } }
        val file = File(infos("snapshot").single().getString("info")!!)
        // The snapshot file starts with FF D8, the JPEG start-of-image marker, and its path comes
        // in the event's info.
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xff })
        assertFalse(pusher.isStreaming())
        assertEquals(0, pusher.getSentVideoFrames().toInt())
    }

    @Test
    fun fpsModePresetAndUrlMaskingRules() {
        props("fps" to 22.5)
        // fps 22.5 resolves to 20 and 100 resolves to 30.
        assertEquals(20, pusher.resolvedFps())
        props("fps" to 100)
        assertEquals(30, pusher.resolvedFps())
        props("mode" to "sd", "aspect" to "3:4")
        // sd with aspect 3:4 resolves to 960 then 720.
        assertEquals(listOf(960, 720), pusher.resolvedSize().toList())
        props("mode" to "x", "videoBitrate" to 40, "maxBitrate" to 0)
        // An unknown mode with videoBitrate 40 and maxBitrate 0 resolves to a target bitrate of
        // 100.
        assertEquals(100, pusher.resolvedTargetBitrate())
        startPreview()
        events.clear()
        pusher.startPush("rtmp://live.example/app/s?token=abc")
        run(100)
        val messages = infos("error").map { it.getString("info")!! } + infos("connectionstarted").map { it.getString("info")!! }
        assertTrue(messages.isNotEmpty())
        // Error and connection messages must mention neither the host nor the token from the push
        // URL.
        assertTrue(messages.none { it.contains("live.example") || it.contains("abc") })
    }
}
