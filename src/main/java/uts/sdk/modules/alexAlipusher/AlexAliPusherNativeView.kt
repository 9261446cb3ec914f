/*
 * Hosts a camera preview SurfaceView and drives one Alivc live pusher through preview, push,
 * restart, pause and teardown, reporting all results to a single callback as (name, value1,
 * value2, message) events. Public methods move their work to the main thread and update a set of
 * flags that track surface readiness, preview progress, pending restarts and whether a rebuild is
 * needed. SDK listener callbacks feed back into those same flags. Settings the SDK only reads at
 * init are fingerprinted by structuralConfigKey. Changing them rebuilds the pusher when it is
 * idle, or sets rebuildRequired while pushing so the next stop rebuilds it. A custom texture
 * filter applies skin beauty through AlexAliQueenBeauty using a volatile config snapshot, and the
 * companion registers the SDK once and sends license results to the view that most recently built
 * a pusher.
 */
package uts.sdk.modules.alexAlipusher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.alivc.component.custom.AlivcLivePushCustomFilter
import com.alivc.live.annotations.AlivcLiveMode
import com.alivc.live.pusher.AlivcAudioChannelEnum
import com.alivc.live.pusher.AlivcAudioSampleRateEnum
import com.alivc.live.pusher.AlivcEncodeType
import com.alivc.live.pusher.AlivcLiveBase
import com.alivc.live.pusher.AlivcLiveBaseListener
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum
import com.alivc.live.pusher.AlivcLivePushConfig
import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode
import com.alivc.live.pusher.AlivcLivePushError
import com.alivc.live.pusher.AlivcLivePushErrorListener
import com.alivc.live.pusher.AlivcLivePushInfoListener
import com.alivc.live.pusher.AlivcLivePushNetworkListener
import com.alivc.live.pusher.AlivcLivePushStatsInfo
import com.alivc.live.pusher.AlivcLivePushVideoConfig
import com.alivc.live.pusher.AlivcLivePusher
import com.alivc.live.pusher.AlivcPreviewDisplayMode
import com.alivc.live.pusher.AlivcPreviewOrientationEnum
import com.alivc.live.pusher.AlivcQualityModeEnum
import com.alivc.live.pusher.AlivcResolutionEnum
import com.alivc.live.pusher.AlivcSnapshotListener
import com.alivc.live.pusher.AlivcVideoEncodeGopEnum
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Error codes sent as value1 of "error" events; 2199 covers any thrown exception routed through
 * emitSdkError as well as the "already streaming" refusal.
 */
private const val ALEX_ALIPUSH_ERR_INVALID_URL = 2101
private const val ALEX_ALIPUSH_ERR_INIT_FAILED = 2102
/**
 * Used both for license check failures and for failures of the beauty filter.
 */
private const val ALEX_ALIPUSH_ERR_LICENSE = 2103
private const val ALEX_ALIPUSH_ERR_CAMERA = 2104
private const val ALEX_ALIPUSH_ERR_UNKNOWN = 2199

/**
 * JvmOverloads gives the two-argument constructor needed for XML inflation and a one-argument form
 * for creation in code.
 */
class AlexAliPusherNativeView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  /**
   * Used to move SDK callbacks and the delayed restart onto the main thread; release clears every
   * callback and message queued on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single worker, so snapshot JPEG writes run one at a time and off the main thread; it is shut
   * down in release, after which saveSnapshotAsync drops bitmaps.
   */
  private val snapshotExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Receives (event name, value1, value2, message); it is set to null on release, so later emits
   * are silently dropped.
   */
  private var eventCallback: ((String, Double, Double, String) -> Unit)? = null
  private var pusher: AlivcLivePusher? = null
  private var previewSurfaceView: SurfaceView? = null

  /**
   * Once true, most entry points return early and resetPreviewSurface no longer installs a
   * replacement surface.
   */
  private var released = false
  /**
   * The caller's intent to preview; surface callbacks use it to start preview again once a surface
   * becomes usable.
   */
  private var previewWanted = false
  /**
   * True from the startPreview call until onPreviewStarted or onFirstFramePreviewed, which keeps
   * startPreviewInternal from starting twice.
   */
  private var previewStarting = false
  private var previewStarted = false
  /**
   * Set from holder callbacks: the surface is valid and, after surfaceChanged, has a non-zero
   * size.
   */
  private var previewSurfaceReady = false
  /**
   * Means the current SurfaceView has already been handed to the pusher; it is only cleared when
   * preview stops or the surface is replaced, so each surface is bound at most once.
   */
  private var previewSurfaceBound = false
  /**
   * Becomes true only in onFirstFramePreviewed; applyDesiredCamera does nothing until then.
   */
  private var cameraSwitchReady = false
  @Volatile
  private var paused = false
  /**
   * Set when an init-only setting changed during a push; the next stop or restart destroys and
   * rebuilds the pusher.
   */
  private var rebuildRequired = false

  /**
   * Also the exact text masked out of event messages by sanitizeEventMessage.
   */
  private var lastPushUrl = ""
  /**
   * Non-blank only between a stop issued by restartPush and the start that follows it.
   */
  private var pendingRestartUrl = ""
  /**
   * Every stop, preview stop and release increments this, so a delayed continuePendingRestart
   * carrying an older value finds a mismatch and does nothing.
   */
  private var restartGeneration = 0L

  /**
   * Defaults before setConfig; width and height are only used to pick the nearest preset in
   * resolution().
   */
  private var videoWidth = 1280
  private var videoHeight = 720
  private var videoFps = 25
  private var targetVideoBitrateKbps = 2000
  private var minVideoBitrateKbps = 600
  private var keyframeIntervalSec = 1
  private var audioBitrateKbps = 128
  private var audioSampleRate = 48000
  private var audioStereo = false
  /**
   * The wanted facing; currentFrontCamera is the actual one, which starts false because every
   * pusher opens the back camera and is corrected after the first previewed frame.
   */
  private var wantFrontCamera = true
  private var currentFrontCamera = false
  private var adaptiveBitrate = true
  private var muted = false
  private var autoPreview = true
  @Volatile
  private var basicBeautyConfig = BasicBeautyConfig()
  @Volatile
  private var cameraFrontForBeauty = true
  /**
   * These four strings only ever hold the values produced by the normalize helpers.
   */
  private var pushOrientation = "portrait"
  private var videoCodec = "h264"
  private var localMirror = "auto"
  private var remoteMirror = "enable"
  @Volatile
  private var frameSessionActive = false
  @Volatile
  private var frameSessionBaseline = 0L
  @Volatile
  private var sentVideoFramesInSession = 0L

  /**
   * The surface is installed immediately so its holder callbacks can arrive before preview is
   * requested.
   */
  init {
    setBackgroundColor(Color.BLACK)
    installPreviewSurface()
  }

  fun setEventCallback(callback: (String, Double, Double, String) -> Unit) {
    eventCallback = callback
  }

  fun setConfig(
    width: Number,
    height: Number,
    fps: Number,
    videoBitrate: Number,
    minBitrate: Number,
    keyframeInterval: Number,
    audioBitrate: Number,
    sampleRate: Number,
    stereo: Boolean,
    cameraFacing: String,
    adaptive: Boolean,
    mute: Boolean,
    autoPrev: Boolean,
    skinBuffing: Number,
    skinSharpen: Number,
    skinWhitening: Number,
    skinBuffingMode: Number,
    orientation: String,
    codec: String,
    previewMirror: String,
    pushMirror: String
  ) {
    // All state changes run on the main thread; the old key is taken before any field changes so
    // it can be compared afterwards.
    runOnMain {
      if (released) return@runOnMain
      val oldRestartKey = structuralConfigKey()
      // Each side has a floor of 180, e.g. 100x2000 becomes 180x2000.
      this.videoWidth = max(180, width.toInt())
      this.videoHeight = max(180, height.toInt())
      this.videoFps = fps.toInt().coerceIn(8, 30)
      this.targetVideoBitrateKbps = max(100, videoBitrate.toInt())
      // The minimum is clamped into [100, target]; e.g. target 800 with min 1200 gives min 800.
      this.minVideoBitrateKbps = min(this.targetVideoBitrateKbps, max(100, minBitrate.toInt()))
      // Ranges: fps 8 to 30, keyframe interval 1 to 5 seconds, audio bitrate 16 to 320 kbps.
      this.keyframeIntervalSec = keyframeInterval.toInt().coerceIn(1, 5)
      this.audioBitrateKbps = audioBitrate.toInt().coerceIn(16, 320)
      // Snaps to the nearest supported rate; e.g. 22050 is 6050 from 16000 and 9950 from 32000, so
      // it becomes 16000.
      this.audioSampleRate = normalizeAudioSampleRate(sampleRate.toInt())
      this.audioStereo = stereo
      // Only "back" (any case) selects the back camera; any other string, including empty, selects
      // front.
      this.wantFrontCamera = !cameraFacing.equals("back", ignoreCase = true)
      this.adaptiveBitrate = adaptive
      this.muted = mute
      this.autoPreview = autoPrev
      // Strengths are clamped to 0..1, and any buffing mode other than 2 becomes 1.
      basicBeautyConfig = BasicBeautyConfig(
        skinBuffing.toFloat().coerceIn(0f, 1f),
        skinSharpen.toFloat().coerceIn(0f, 1f),
        skinWhitening.toFloat().coerceIn(0f, 1f),
        if (skinBuffingMode.toInt() == 2) 2 else 1
      )
      this.pushOrientation = normalizeOrientation(orientation)
      this.videoCodec = normalizeCodec(codec)
      this.localMirror = normalizeMirror(previewMirror)
      this.remoteMirror = normalizeMirror(pushMirror)
      // Beauty follows the wanted facing immediately, even before the physical switch happens.
      cameraFrontForBeauty = wantFrontCamera

      val newRestartKey = structuralConfigKey()
      val p = pusher
      // With no pusher only the view's scaleX can be updated, based on the actual facing.
      if (p == null) {
        applyPreviewViewMirror(currentFrontCamera)
      }
      // Init-only settings cannot be applied during a push, so the rebuild is deferred and only
      // bitrate and runtime settings are pushed now.
      if (p != null && oldRestartKey != newRestartKey) {
        if (safeIsPushing(p)) {
          rebuildRequired = true
          applyCurrentBitrate(p)
          applyRuntimeConfig(p)
        } else {
          // While idle the pusher is rebuilt at once, restoring preview if it was wanted, running,
          // or auto-enabled.
          recreatePusher(previewWanted || previewStarted || this.autoPreview)
        }
      } else if (p != null) {
        // With no structural change, only mute, orientation, camera and mirror are reapplied.
        applyRuntimeConfig(p)
      }

      // Auto preview may create the pusher here, because startPreviewInternal calls ensurePusher.
      if (this.autoPreview) {
        previewWanted = true
        startPreviewInternal()
      }
    }
  }

  fun startPreview() {
    runOnMain {
      if (released) return@runOnMain
      previewWanted = true
      startPreviewInternal()
    }
  }

  /**
   * Also stops any active push; released is not checked because resetPreviewSurface skips
   * reinstalling the surface after release.
   */
  fun stopPreview() {
    runOnMain {
      previewWanted = false
      pendingRestartUrl = ""
      // Invalidates any restart queued by restartPush.
      restartGeneration++
      pusher?.let {
        try {
          if (safeIsPushing(it)) it.stopPush()
        } catch (_: Throwable) {}
        try {
          it.stopPreview()
        } catch (_: Throwable) {}
      }
      previewStarted = false
      previewStarting = false
      cameraSwitchReady = false
      previewSurfaceBound = false
      // Swaps in a fresh SurfaceView so the next preview binds a new surface rather than the one
      // the pusher just released.
      resetPreviewSurface()
    }
  }

  fun startPush(url: String) {
    runOnMain {
      startPushInternal(url.trim())
    }
  }

  fun restartPush(url: String) {
    runOnMain {
      if (released) return@runOnMain
      // A blank argument reuses the last URL that was started.
      val targetUrl = if (url.isNotBlank()) url.trim() else lastPushUrl
      if (targetUrl.isBlank()) {
        emit("error", ALEX_ALIPUSH_ERR_INVALID_URL.toDouble(), 0.0, "push url is empty")
        return@runOnMain
      }
      val livePusher = ensurePusher() ?: return@runOnMain
      // If nothing is streaming, a restart is just a plain start.
      if (!safeIsPushing(livePusher)) {
        startPushInternal(targetUrl)
        return@runOnMain
      }

      // A new URL or a pending rebuild needs a full stop, then a delayed start.
      if (targetUrl != lastPushUrl || rebuildRequired) {
        // The URL is consumed by whichever comes first, the 700 ms timer or onPushStopped; the
        // second finds it blank and returns.
        pendingRestartUrl = targetUrl
        lastPushUrl = targetUrl
        val generation = ++restartGeneration
        endFrameSession()
        try {
          livePusher.stopPush()
        } catch (e: Throwable) {
          emitSdkError("stop before restart failed", e)
          // If stop throws, no onPushStopped is expected, so the restart continues at once.
          continuePendingRestart(generation)
          return@runOnMain
        }
        // onPushStopped may continue sooner; the timer is a fallback in case that callback never
        // arrives.
        mainHandler.postDelayed({ continuePendingRestart(generation) }, 700)
        return@runOnMain
      }

      // Same URL with no rebuild pending: the SDK restarts in place, and the frame counter is
      // rebased from the current total.
      try {
        emit("connectionstarted", 0.0, 0.0, "connecting")
        beginFrameSession(livePusher)
        livePusher.restartPushAsync()
      } catch (e: Throwable) {
        endFrameSession()
        emitSdkError("restartPush failed", e)
      }
    }
  }

  fun stopPush() {
    // Cancels any pending restart and clears pause before stopping.
    runOnMain {
      pendingRestartUrl = ""
      restartGeneration++
      paused = false
      endFrameSession()
      val livePusher = pusher ?: return@runOnMain
      try {
        if (safeIsPushing(livePusher)) {
          livePusher.stopPush()
        } else {
          // With no active push, no onPushStopped will arrive, so the disconnect event is emitted
          // here; otherwise it comes from that callback.
          emit("disconnect", 0.0, 0.0, "stopped by user")
        }
      } catch (e: Throwable) {
        emitSdkError("stopPush failed", e)
      }
    }
  }

  fun pausePush() {
    runOnMain {
      val livePusher = pusher ?: return@runOnMain
      if (!safeIsPushing(livePusher) || paused) return@runOnMain
      try {
        // paused is set before the SDK calls so setMuted and applyRuntimeConfig keep audio muted;
        // on failure it is rolled back.
        paused = true
        livePusher.setMute(true)
        livePusher.pause()
      } catch (e: Throwable) {
        paused = false
        emitSdkError("pausePush failed", e)
      }
    }
  }

  fun resumePush() {
    runOnMain {
      val livePusher = pusher ?: return@runOnMain
      if (!safeIsPushing(livePusher) || !paused) return@runOnMain
      try {
        // paused is cleared and the user's mute setting restored in onPushResumed, not here.
        livePusher.resumeAsync()
      } catch (e: Throwable) {
        emitSdkError("resumePush failed", e)
      }
    }
  }

  fun switchCamera() {
    runOnMain {
      // Creates a pusher if none exists yet, so the switch applies to a fresh back-camera pusher.
      val livePusher = ensurePusher() ?: return@runOnMain
      try {
        livePusher.switchCamera()
        // The SDK switch toggles facing, so the tracked and wanted facing flip only after it
        // succeeds; this keeps applyDesiredCamera from switching back.
        currentFrontCamera = !currentFrontCamera
        wantFrontCamera = currentFrontCamera
        cameraFrontForBeauty = currentFrontCamera
        applyMirror(livePusher)
      } catch (e: Throwable) {
        emit("error", ALEX_ALIPUSH_ERR_CAMERA.toDouble(), 0.0, "switchCamera failed: ${safeMessage(e)}")
      }
    }
  }

  fun setTorch(on: Boolean) {
    runOnMain {
      val livePusher = pusher ?: return@runOnMain
      try {
        if (on) {
          // Flash support is checked only when turning on; turning off always goes to the SDK.
          if (!livePusher.isCameraSupportFlash()) {
            emit("error", ALEX_ALIPUSH_ERR_CAMERA.toDouble(), 0.0, "camera flash is not supported")
            return@runOnMain
          }
        }
        livePusher.setFlash(on)
      } catch (e: Throwable) {
        emit("error", ALEX_ALIPUSH_ERR_CAMERA.toDouble(), 0.0, "setTorch failed: ${safeMessage(e)}")
      }
    }
  }

  fun takeSnapshot() {
    runOnMain {
      val livePusher = pusher ?: return@runOnMain
      try {
        livePusher.snapshot(1, 0, object : AlivcSnapshotListener() {
          override fun onSnapshot(bitmap: Bitmap) {
            // The bitmap is written to a file on the snapshot executor, which emits "snapshot"
            // with the file path.
            saveSnapshotAsync(bitmap)
          }
        })
      } catch (e: Throwable) {
        emitSdkError("snapshot failed", e)
      }
    }
  }

  /**
   * Runs on the calling thread without a main-thread hop; any SDK exception is reported as not
   * streaming.
   */
  fun isStreaming(): Boolean {
    return pusher?.let { safeIsPushing(it) } ?: false
  }

  /**
   * Returns frames uploaded since the current push session began, refreshing from live stats
   * first; outside a session it returns 0.
   */
  fun getSentVideoFrames(): Long {
    if (!frameSessionActive) {
      return 0L
    }
    try {
      pusher?.getLivePushStatsInfo()?.let { stats ->
        updateFrameSession(stats.totalFramesOfUploadedVideo)
      }
    } catch (_: Throwable) {}
    return sentVideoFramesInSession
  }

  fun setMuted(mute: Boolean) {
    runOnMain {
      // The setting is always stored, but it only reaches the SDK when preview or push is running;
      // otherwise it is applied by the next applyRuntimeConfig or onPushStarted.
      muted = mute
      val livePusher = pusher ?: return@runOnMain
      if (!previewStarted && !safeIsPushing(livePusher)) return@runOnMain
      try {
        // While paused, audio stays muted whatever is requested.
        livePusher.setMute(if (paused) true else mute)
      } catch (e: Throwable) {
        emitSdkError("setMuted failed", e)
      }
    }
  }

  fun setVideoBitrate(targetKbps: Number, minKbps: Number) {
    runOnMain {
      // Same clamping as setConfig: floor of 100, with the minimum not above the target.
      targetVideoBitrateKbps = max(100, targetKbps.toInt())
      minVideoBitrateKbps = min(targetVideoBitrateKbps, max(100, minKbps.toInt()))
      val livePusher = pusher ?: return@runOnMain
      if (safeIsPushing(livePusher)) {
        // Bitrate can change live while pushing; when idle the pusher is rebuilt so its init
        // config carries the new values.
        applyCurrentBitrate(livePusher)
      } else {
        recreatePusher(previewWanted || previewStarted || autoPreview)
      }
    }
  }

  fun setAdaptiveBitrate(enabled: Boolean) {
    runOnMain {
      // Repeating the current value does nothing, which avoids a needless rebuild.
      if (adaptiveBitrate == enabled) return@runOnMain
      adaptiveBitrate = enabled
      val livePusher = pusher ?: return@runOnMain
      if (safeIsPushing(livePusher)) {
        // Bitrate control is an init setting, so during a push it waits for the next stop or
        // restart.
        rebuildRequired = true
      } else {
        recreatePusher(previewWanted || previewStarted || autoPreview)
      }
    }
  }

  fun setMirror(preview: String, push: String) {
    runOnMain {
      localMirror = normalizeMirror(preview)
      remoteMirror = normalizeMirror(push)
      // Uses the actual facing when a pusher exists, and the wanted facing before one is built.
      applyPreviewViewMirror(pusher?.let { currentFrontCamera } ?: wantFrontCamera)
      val livePusher = pusher ?: return@runOnMain
      if (!previewStarted && !safeIsPushing(livePusher)) return@runOnMain
      try {
        applyMirror(livePusher)
      } catch (e: Throwable) {
        emitSdkError("setMirror failed", e)
      }
    }
  }

  fun setBasicBeauty(buffing: Number, sharpen: Number, whitening: Number, buffingMode: Number) {
    // Does not hop threads; the volatile write is picked up by the filter on its next frame.
    basicBeautyConfig = BasicBeautyConfig(
      buffing.toFloat().coerceIn(0f, 1f),
      sharpen.toFloat().coerceIn(0f, 1f),
      whitening.toFloat().coerceIn(0f, 1f),
      if (buffingMode.toInt() == 2) 2 else 1
    )
  }

  fun release() {
    runOnMain {
      // Safe to call twice; the order cancels queued work first, then tears down the pusher, then
      // stops snapshots and drops the callback.
      if (released) return@runOnMain
      released = true
      pendingRestartUrl = ""
      restartGeneration++
      mainHandler.removeCallbacksAndMessages(null)
      destroyPusher()
      snapshotExecutor.shutdownNow()
      eventCallback = null
      // The license target is cleared only if it still points at this view, so another live view
      // keeps receiving license results.
      synchronized(sdkLock) {
        if (licenseTarget?.get() === this) {
          licenseTarget = null
        }
      }
    }
  }

  /**
   * Returns the existing pusher, or builds and initializes a new one; on any failure it destroys
   * the partial instance, emits 2102, and returns null.
   */
  private fun ensurePusher(): AlivcLivePusher? {
    if (released) return null
    pusher?.let { return it }
    var livePusher: AlivcLivePusher? = null
    return try {
      ensureSdkReady(this)
      livePusher = AlivcLivePusher()
      // Facing flags are reset to back to match the CAMERA_TYPE_BACK init config; the wanted
      // facing is applied after the first previewed frame.
      currentFrontCamera = false
      cameraSwitchReady = false
      cameraFrontForBeauty = false
      livePusher.init(context.applicationContext, buildPushConfig())
      attachListeners(livePusher)
      livePusher.setCustomFilter(createBeautyFilter())
      // pusher is assigned only after init, listeners and filter all succeed.
      pusher = livePusher
      livePusher
    } catch (e: Throwable) {
      if (pusher === livePusher) {
        pusher = null
      }
      try {
        livePusher?.destroy()
      } catch (_: Throwable) {}
      emit("error", ALEX_ALIPUSH_ERR_INIT_FAILED.toDouble(), 0.0, "AlivcLivePusher init failed: ${safeMessage(e)}")
      null
    }
  }

  /**
   * The pusher always opens the back camera, and SDK preview mirroring is always off because the
   * local mirror is done by flipping the view's scaleX.
   */
  private fun buildPushConfig(): AlivcLivePushConfig {
    val config = AlivcLivePushConfig()
    config.setLivePushMode(AlivcLiveMode.AlivcLiveBasicMode)
    config.setVideoConfig(buildVideoConfig())
    config.setInitialVideoBitrate(targetVideoBitrateKbps)
    config.setTargetVideoBitrate(targetVideoBitrateKbps)
    config.setMinVideoBitrate(minVideoBitrateKbps)
    config.setQualityMode(qualityMode())
    config.setEnableBitrateControl(adaptiveBitrate)
    config.setEnableAutoResolution(false)
    config.setPreviewOrientation(previewOrientation())
    config.setPreviewDisplayMode(AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL)
    config.setCameraType(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK)
    config.setPreviewMirror(false)
    config.setPushMirror(pushMirrorEnabled())
    config.setAutoFocus(true)
    config.setFlash(false)
    // Converts kbps to bps, e.g. 128 becomes 128000.
    config.setAudioBitRate(audioBitrateKbps * 1000)
    config.setAudioSampleRate(audioSampleRateEnum())
    config.setAudioChannels(if (audioStereo) AlivcAudioChannelEnum.AUDIO_CHANNEL_TWO else AlivcAudioChannelEnum.AUDIO_CHANNEL_ONE)
    config.setVideoEncodeType(if (videoCodec == "h265") AlivcEncodeType.Encode_TYPE_H265 else AlivcEncodeType.Encode_TYPE_H264)
    config.setEnableVideoCodecDowngrade(true)
    // One connection retry after 1000 ms.
    config.setConnectRetryCount(1)
    config.setConnectRetryInterval(1000)
    return config
  }

  private fun buildVideoConfig(): AlivcLivePushVideoConfig {
    val videoConfig = AlivcLivePushVideoConfig()
    videoConfig.resolution = resolution()
    videoConfig.initialBitrate = targetVideoBitrateKbps
    videoConfig.targetBitrate = targetVideoBitrateKbps
    videoConfig.minBitrate = minVideoBitrateKbps
    videoConfig.fps = videoFps
    videoConfig.gop = gopEnum()
    return videoConfig
  }

  /**
   * Applies the settings a live pusher accepts; the first exception skips the remaining steps and
   * emits a single error.
   */
  private fun applyRuntimeConfig(livePusher: AlivcLivePusher) {
    try {
      livePusher.setMute(if (paused) true else muted)
      livePusher.setPreviewOrientation(previewOrientation())
      applyDesiredCamera(livePusher)
      applyMirror(livePusher)
    } catch (e: Throwable) {
      emitSdkError("apply runtime config failed", e)
    }
  }

  private fun applyCurrentBitrate(livePusher: AlivcLivePusher) {
    // Bitrate is only sent to the SDK during a push; when idle, the values are carried by the next
    // buildPushConfig.
    if (!safeIsPushing(livePusher)) return
    try {
      livePusher.setTargetVideoBitrate(targetVideoBitrateKbps)
      livePusher.setMinVideoBitrate(minVideoBitrateKbps)
    } catch (e: Throwable) {
      emitSdkError("set video bitrate failed", e)
    }
  }

  private fun applyDesiredCamera(livePusher: AlivcLivePusher) {
    // Waits for the first previewed frame, and does nothing if the facing already matches, since
    // the SDK call toggles rather than selects.
    if (!cameraSwitchReady || currentFrontCamera == wantFrontCamera) {
      return
    }
    livePusher.switchCamera()
    currentFrontCamera = wantFrontCamera
    cameraFrontForBeauty = wantFrontCamera
  }

  /**
   * Keeps SDK preview mirroring off and mirrors the view instead, while push mirroring goes to the
   * SDK.
   */
  private fun applyMirror(livePusher: AlivcLivePusher) {
    livePusher.setPreviewMirror(false)
    applyPreviewViewMirror()
    livePusher.setPushMirror(pushMirrorEnabled())
  }

  private fun applyPreviewViewMirror(frontCamera: Boolean = currentFrontCamera) {
    // A scaleX of -1 flips the preview horizontally; there is nothing to do when no surface
    // exists.
    previewSurfaceView?.scaleX = if (previewMirrorEnabled(frontCamera)) -1f else 1f
  }

  private fun startPreviewInternal() {
    // Does nothing while preview is starting, running, or already bound to the current surface.
    if (previewStarted || previewStarting || previewSurfaceBound) return
    val surfaceView = previewSurfaceView
    if (surfaceView == null) {
      // With no surface, one is installed and this returns; the surface callbacks retry once it is
      // usable.
      installPreviewSurface()
      return
    }
    // Without a valid surface this also returns, and surfaceCreated or surfaceChanged retries
    // while previewWanted is true.
    if (!previewSurfaceReady || !surfaceView.holder.surface.isValid) return
    val livePusher = ensurePusher() ?: return
    try {
      previewStarting = true
      cameraSwitchReady = false
      // Marked bound before startPreview, so surface callbacks during the call cannot bind the
      // same surface again.
      previewSurfaceBound = true
      livePusher.startPreview(surfaceView)
      applyMirror(livePusher)
    } catch (e: Throwable) {
      previewStarting = false
      previewSurfaceBound = false
      emit("error", ALEX_ALIPUSH_ERR_CAMERA.toDouble(), 0.0, "startPreview failed: ${safeMessage(e)}")
    }
  }

  private fun startPushInternal(url: String) {
    if (released) return
    if (url.isBlank()) {
      emit("error", ALEX_ALIPUSH_ERR_INVALID_URL.toDouble(), 0.0, "push url is empty")
      return
    }
    // A deferred rebuild is carried out before starting, but only if the existing pusher is idle.
    if (rebuildRequired) {
      pusher?.let { existing ->
        if (!safeIsPushing(existing)) {
          recreatePusher(previewWanted || previewStarted || autoPreview)
        }
      }
    }
    val livePusher = ensurePusher() ?: return
    if (safeIsPushing(livePusher)) {
      emit("error", ALEX_ALIPUSH_ERR_UNKNOWN.toDouble(), 0.0, "already streaming")
      return
    }
    lastPushUrl = url
    previewWanted = true
    // Preview is requested, but the push starts even if the surface is not ready yet.
    startPreviewInternal()
    paused = false
    try {
      emit("connectionstarted", 0.0, 0.0, "connecting")
      beginFrameSession(livePusher)
      // Success is reported later through onPushStarted as "connectionsuccess"; this only emits
      // "connectionstarted".
      livePusher.startPushAsync(url)
    } catch (e: Throwable) {
      endFrameSession()
      emitSdkError("startPush failed", e)
    }
  }

  /**
   * Reached from both the 700 ms timer and onPushStopped, and always runs on the main thread.
   */
  private fun continuePendingRestart(generation: Long) {
    runOnMain {
      // A stale generation means a stop, a newer restart, or release happened after this restart
      // was queued.
      if (released || generation != restartGeneration) return@runOnMain
      val url = pendingRestartUrl
      if (url.isBlank()) return@runOnMain
      // If the pusher still reports pushing, this returns and leaves the URL pending so the
      // onPushStopped path can continue it.
      if (pusher?.let { safeIsPushing(it) } == true) return@runOnMain
      // The URL is cleared before starting so whichever path runs second finds nothing to do.
      pendingRestartUrl = ""
      if (rebuildRequired) {
        recreatePusher(previewWanted || previewStarted || autoPreview)
      }
      startPushInternal(url)
    }
  }

  /**
   * rebuildRequired is cleared even if the new pusher fails to build.
   */
  private fun recreatePusher(restorePreview: Boolean) {
    destroyPusher()
    rebuildRequired = false
    if (released) return
    // Preview is restored only when a new pusher was built and the caller asked for it.
    if (ensurePusher() != null && restorePreview) {
      previewWanted = true
      startPreviewInternal()
    }
  }

  private fun destroyPusher() {
    val livePusher = pusher
    // pusher is cleared first, so main-thread listener callbacks from the old instance fail their
    // identity check and are ignored.
    pusher = null
    previewStarted = false
    previewStarting = false
    cameraSwitchReady = false
    previewSurfaceBound = false
    paused = false
    // Detaching the filter and listeners before stop and destroy keeps the old instance from
    // sending events; each step has its own guard so one failure does not skip destroy.
    endFrameSession()
    if (livePusher != null) {
      try {
        livePusher.setCustomFilter(null)
      } catch (_: Throwable) {}
      try {
        livePusher.setLivePushInfoListener(null)
        livePusher.setLivePushNetworkListener(null)
        livePusher.setLivePushErrorListener(null)
      } catch (_: Throwable) {}
      try {
        if (safeIsPushing(livePusher)) {
          livePusher.stopPush()
        }
      } catch (_: Throwable) {}
      try {
        livePusher.stopPreview()
      } catch (_: Throwable) {}
      try {
        livePusher.destroy()
      } catch (_: Throwable) {}
    }
    // The surface used by the destroyed pusher is replaced with a fresh one.
    resetPreviewSurface()
  }

  private fun installPreviewSurface() {
    // At most one surface is installed at a time, and none after release.
    if (released || previewSurfaceView != null) return
    val surfaceView = SurfaceView(context)
    // The initial mirror matches the actual facing under the current localMirror rule.
    surfaceView.scaleX = if (previewMirrorEnabled(currentFrontCamera)) -1f else 1f
    surfaceView.layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )
    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {
        // Each callback checks that its surface is still the installed one, so late callbacks from
        // a removed surface cannot change state for its replacement.
        if (previewSurfaceView !== surfaceView) return
        previewSurfaceReady = holder.surface.isValid
        if (previewWanted) {
          startPreviewInternal()
        }
      }

      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (previewSurfaceView !== surfaceView) return
        // A zero-sized surface is treated as not ready.
        previewSurfaceReady = holder.surface.isValid && width > 0 && height > 0
        if (previewWanted) {
          startPreviewInternal()
        }
      }

      override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (previewSurfaceView !== surfaceView) return
        previewSurfaceReady = false
      }
    })
    previewSurfaceView = surfaceView
    addView(surfaceView)
  }

  /**
   * Removes the current surface and, unless released, installs a new one, which resets the bound
   * and ready flags.
   */
  private fun resetPreviewSurface() {
    val surfaceView = previewSurfaceView
    previewSurfaceView = null
    previewSurfaceReady = false
    previewSurfaceBound = false
    if (surfaceView != null) {
      removeView(surfaceView)
    }
    if (!released) {
      installPreviewSurface()
    }
  }

  /**
   * Preview callbacks hop to the main thread and ignore events from pushers that are no longer
   * current; the other callbacks just emit, and emit handles the thread hop itself.
   */
  private fun attachListeners(livePusher: AlivcLivePusher) {
    livePusher.setLivePushInfoListener(object : AlivcLivePushInfoListener {
      override fun onPreviewStarted(pusher: AlivcLivePusher) {
        runOnMain {
          if (released || pusher !== this@AlexAliPusherNativeView.pusher) return@runOnMain
          previewStarting = false
          previewStarted = true
        }
      }

      override fun onPreviewStopped(pusher: AlivcLivePusher) {
        runOnMain {
          if (released || pusher !== this@AlexAliPusherNativeView.pusher) return@runOnMain
          previewStarting = false
          previewStarted = false
          cameraSwitchReady = false
          previewSurfaceBound = false
        }
      }

      override fun onPushStarted(pusher: AlivcLivePusher) {
        try {
          // Reapplies the user's mute after connecting.
          pusher.setMute(muted)
        } catch (_: Throwable) {}
        emit("connectionsuccess", 0.0, 0.0, "connected")
      }

      override fun onPushPaused(pusher: AlivcLivePusher) {
        emit("pause", 0.0, 0.0, "")
      }

      override fun onPushResumed(pusher: AlivcLivePusher) {
        // Clears pause here, and restores the user's mute, because resumePush leaves both to this
        // callback.
        paused = false
        try {
          pusher.setMute(muted)
        } catch (_: Throwable) {}
        emit("resume", 0.0, 0.0, "")
      }

      override fun onPushStopped(pusher: AlivcLivePusher) {
        runOnMain {
          paused = false
          endFrameSession()
          // A restart queued by restartPush continues with the current generation; otherwise a
          // pending rebuild happens and "disconnect" is emitted.
          if (pendingRestartUrl.isNotBlank()) {
            continuePendingRestart(restartGeneration)
          } else {
            if (rebuildRequired) {
              recreatePusher(previewWanted || previewStarted || autoPreview)
            }
            emit("disconnect", 0.0, 0.0, "stopped")
          }
        }
      }

      override fun onPushRestarted(pusher: AlivcLivePusher) {
        emit("connectionsuccess", 0.0, 0.0, "restarted")
      }

      override fun onFirstFramePreviewed(pusher: AlivcLivePusher) {
        runOnMain {
          if (released || pusher !== this@AlexAliPusherNativeView.pusher) return@runOnMain
          previewStarting = false
          previewStarted = true
          // The camera can only be switched once a frame is shown, so the wanted facing and mirror
          // are corrected here.
          cameraSwitchReady = true
          try {
            applyDesiredCamera(pusher)
            applyMirror(pusher)
          } catch (e: Throwable) {
            emit("error", ALEX_ALIPUSH_ERR_CAMERA.toDouble(), 0.0, "first-frame camera correction failed: ${safeMessage(e)}")
          }
        }
      }

      override fun onFirstFramePushed(pusher: AlivcLivePusher) {
        emit("prepared", 0.0, 0.0, "first frame pushed")
      }

      override fun onDropFrame(pusher: AlivcLivePusher, countBef: Int, countAfter: Int) {
      }

      override fun onAdjustBitrate(pusher: AlivcLivePusher, currentBitrate: Int, targetBitrate: Int) {
        // value1 is the current bitrate and value2 the target, as reported by the SDK.
        emit("newbitrate", currentBitrate.toDouble(), targetBitrate.toDouble(), "adjusted")
      }

      override fun onAdjustFps(pusher: AlivcLivePusher, previousFps: Int, currentFps: Int) {
      }

      override fun onPushStatistics(pusher: AlivcLivePusher, statistics: AlivcLivePushStatsInfo) {
        // Keeps the per-session frame count current, then reports upload bitrate as value1 and the
        // configured target as value2.
        updateFrameSession(statistics.totalFramesOfUploadedVideo)
        emit("newbitrate", statistics.videoUploadBitrate.toDouble(), targetVideoBitrateKbps.toDouble(), "fps=${statistics.videoUploadFps}")
      }
    })

    livePusher.setLivePushNetworkListener(object : AlivcLivePushNetworkListener {
      override fun onReconnectStart(pusher: AlivcLivePusher) {
        emit("connectionstarted", 0.0, 0.0, "reconnecting")
      }

      override fun onConnectionLost(pusher: AlivcLivePusher) {
        emit("disconnect", 0.0, 0.0, "connection lost")
      }

      override fun onReconnectFail(pusher: AlivcLivePusher) {
        emit("connectionfailed", 0.0, 0.0, "reconnect failed")
      }

      override fun onReconnectSucceed(pusher: AlivcLivePusher) {
        emit("connectionsuccess", 0.0, 0.0, "reconnected")
      }

      override fun onSendDataTimeout(pusher: AlivcLivePusher) {
        emit("connectionfailed", 0.0, 0.0, "send data timeout")
      }

      override fun onConnectFail(pusher: AlivcLivePusher) {
        var msg = "connect failed"
        try {
          // Uses the SDK's last error text when there is one, and keeps the default message
          // otherwise.
          pusher.lastError?.let { msg = it.toString() }
        } catch (_: Throwable) {}
        emit("connectionfailed", 0.0, 0.0, msg)
      }

      override fun onNetworkPoor(pusher: AlivcLivePusher) {
      }

      override fun onNetworkRecovery(pusher: AlivcLivePusher) {
      }

      override fun onPacketsLost(pusher: AlivcLivePusher) {
      }

      override fun onSendMessage(pusher: AlivcLivePusher) {
      }

      override fun onPushURLAuthenticationOverdue(pusher: AlivcLivePusher): String {
        return ""
      }
    })

    livePusher.setLivePushErrorListener(object : AlivcLivePushErrorListener {
      override fun onSystemError(pusher: AlivcLivePusher, error: AlivcLivePushError) {
        // Both error kinds become "error" events with the SDK's own code as value1.
        emitAliError("system", error)
      }

      override fun onSDKError(pusher: AlivcLivePusher, error: AlivcLivePushError) {
        emitAliError("sdk", error)
      }
    })
  }

  /**
   * Records the SDK's cumulative uploaded-frame total as a baseline; e.g. a baseline of 5000
   * followed by a later total of 5300 reports 300.
   */
  private fun beginFrameSession(livePusher: AlivcLivePusher) {
    val baseline = try {
      livePusher.getLivePushStatsInfo()?.totalFramesOfUploadedVideo ?: 0L
    } catch (_: Throwable) {
      0L
    }
    frameSessionBaseline = max(0L, baseline)
    sentVideoFramesInSession = 0L
    frameSessionActive = true
  }

  private fun updateFrameSession(rawTotalFrames: Long) {
    if (!frameSessionActive) return
    val total = max(0L, rawTotalFrames)
    // A total below the baseline means the counter started over, so the baseline drops to 0; e.g.
    // baseline 5000 and total 120 gives 120.
    if (total < frameSessionBaseline) {
      frameSessionBaseline = 0L
    }
    // Negative results are floored to 0.
    sentVideoFramesInSession = max(0L, total - frameSessionBaseline)
  }

  private fun endFrameSession() {
    frameSessionActive = false
    frameSessionBaseline = 0L
    sentVideoFramesInSession = 0L
  }

  /**
   * Each filter has its own closure state: a lazily created beauty engine, an alive flag, and a
   * failed latch that customFilterCreate and customFilterDestroy reset.
   */
  private fun createBeautyFilter(): AlivcLivePushCustomFilter {
    var beautyManager: AlexAliQueenBeauty? = null
    var alive = false
    var failed = false
    // Returns the cached engine, or null once failed is set; otherwise it builds one, initializes
    // it, and on error releases it, sets failed and emits 2103.
    fun ensureBeautyOnTextureThread(config: BasicBeautyConfig): AlexAliQueenBeauty? {
      beautyManager?.let { return it }
      if (failed) {
        return null
      }
      var queen: AlexAliQueenBeauty? = null
      try {
        queen = AlexAliQueenBeauty(context.applicationContext)
        queen.setParameters(
          config.buffing,
          config.sharpen,
          config.whitening,
          config.buffingMode,
          cameraFrontForBeauty
        )
        queen.initialize()
        beautyManager = queen
        return queen
      } catch (e: Throwable) {
        try {
          queen?.release()
        } catch (_: Throwable) {}
        failed = true
        emit("error", ALEX_ALIPUSH_ERR_LICENSE.toDouble(), 0.0, "Queen init failed: ${safeMessage(e)}")
      }
      return null
    }

    return object : AlivcLivePushCustomFilter {
      override fun customFilterCreate() {
        alive = true
        failed = false
        val config = basicBeautyConfig
        // The engine is created up front only if beauty is enabled; otherwise it waits for the
        // first frame that needs it.
        if (config.isEnabled()) {
          ensureBeautyOnTextureThread(config)
        }
      }

      override fun customFilterProcess(inputTexture: Int, width: Int, height: Int, extra: Long): Int {
        // Returns the input texture unchanged when the filter is not alive, has failed, or beauty
        // is disabled.
        if (!alive || failed) return inputTexture
        val config = basicBeautyConfig
        if (!config.isEnabled()) return inputTexture
        val queen = ensureBeautyOnTextureThread(config) ?: return inputTexture
        return try {
          // Parameters are reapplied on every frame so setBasicBeauty and camera switches take
          // effect without rebuilding the engine.
          queen.setParameters(
            config.buffing,
            config.sharpen,
            config.whitening,
            config.buffingMode,
            cameraFrontForBeauty
          )
          queen.process(inputTexture, width, height)
        } catch (e: Throwable) {
          // One processing error disables beauty until the filter is created again.
          failed = true
          emit("error", ALEX_ALIPUSH_ERR_LICENSE.toDouble(), 0.0, "Queen beauty failed: ${safeMessage(e)}")
          inputTexture
        }
      }

      /**
       * Releases the engine and clears the latch so a later customFilterCreate starts fresh.
       */
      override fun customFilterDestroy() {
        alive = false
        val queen = beautyManager
        beautyManager = null
        try {
          queen?.release()
        } catch (_: Throwable) {}
        failed = false
      }
    }
  }

  /**
   * Emits "license" with the result code as value1 and 1 or 0 for success as value2; a failure
   * also emits an "error" with code 2103 and the result code as value2.
   */
  private fun onLicenseResult(result: AlivcLiveLicenseCheckResultCode, reason: String?) {
    val msg = reason ?: ""
    val ok = result == AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeSuccess
    emit("license", result.value.toDouble(), if (ok) 1.0 else 0.0, msg)
    if (!ok) {
      emit("error", 2103.0, result.value.toDouble(), "license check failed: $msg")
    }
  }

  /**
   * Writes into the app's external files directory, or internal storage when that is unavailable,
   * as a JPEG at quality 90 named by the current millisecond time.
   */
  private fun saveSnapshotAsync(bitmap: Bitmap) {
    if (snapshotExecutor.isShutdown) return
    snapshotExecutor.execute {
      try {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, "alex_alipusher_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { output ->
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
          output.flush()
        }
        emit("snapshot", 0.0, 0.0, file.absolutePath)
      } catch (e: Throwable) {
        emitSdkError("save snapshot failed", e)
      }
    }
  }

  /**
   * Picks the preset whose long and short sides are nearest by summed absolute difference, with
   * ties going to the smaller preset; e.g. 1000x600 scores 100 for 540P and 400 for 720P, so it
   * picks 540P, and 720x1280 matches 720P exactly.
   */
  private fun resolution(): AlivcResolutionEnum {
    val longSide = max(videoWidth, videoHeight)
    val shortSide = min(videoWidth, videoHeight)
    val score540 = abs(longSide - 960) + abs(shortSide - 540)
    val score720 = abs(longSide - 1280) + abs(shortSide - 720)
    val score1080 = abs(longSide - 1920) + abs(shortSide - 1080)
    return when {
      score540 <= score720 && score540 <= score1080 -> AlivcResolutionEnum.RESOLUTION_540P
      score720 <= score1080 -> AlivcResolutionEnum.RESOLUTION_720P
      else -> AlivcResolutionEnum.RESOLUTION_1080P
    }
  }

  private fun gopEnum(): AlivcVideoEncodeGopEnum {
    // keyframeIntervalSec is already clamped to 1..5, so else only ever covers 5.
    return when (keyframeIntervalSec) {
      1 -> AlivcVideoEncodeGopEnum.GOP_ONE
      2 -> AlivcVideoEncodeGopEnum.GOP_TWO
      3 -> AlivcVideoEncodeGopEnum.GOP_THREE
      4 -> AlivcVideoEncodeGopEnum.GOP_FOUR
      else -> AlivcVideoEncodeGopEnum.GOP_FIVE
    }
  }

  private fun qualityMode(): AlivcQualityModeEnum {
    return AlivcQualityModeEnum.QM_CUSTOM
  }

  private fun previewOrientation(): AlivcPreviewOrientationEnum {
    return if (pushOrientation == "landscape") {
      AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT
    } else {
      AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
    }
  }

  /**
   * "auto" mirrors only the front camera; the default argument is the actual facing.
   */
  private fun previewMirrorEnabled(frontCamera: Boolean = currentFrontCamera): Boolean {
    return when (localMirror) {
      "enable" -> true
      "disable" -> false
      else -> frontCamera
    }
  }

  /**
   * In "auto" mode the pushed stream is mirrored only when the actual camera is the front one.
   */
  private fun pushMirrorEnabled(): Boolean {
    return when (remoteMirror) {
      "enable" -> true
      "disable" -> false
      else -> currentFrontCamera
    }
  }

  private fun audioSampleRateEnum(): AlivcAudioSampleRateEnum {
    // The stored rate is always one of the four supported values, so else means 48000.
    return when (audioSampleRate) {
      16000 -> AlivcAudioSampleRateEnum.AUDIO_SAMPLE_RATE_16000
      32000 -> AlivcAudioSampleRateEnum.AUDIO_SAMPLE_RATE_32000
      44100 -> AlivcAudioSampleRateEnum.AUDIO_SAMPLE_RATE_44100
      else -> AlivcAudioSampleRateEnum.AUDIO_SAMPLE_RATE_48000
    }
  }

  private fun normalizeAudioSampleRate(value: Int): Int {
    val supported = intArrayOf(16000, 32000, 44100, 48000)
    var best = 48000
    var delta = Int.MAX_VALUE
    for (candidate in supported) {
      val currentDelta = kotlin.math.abs(candidate - value)
      // A strict comparison lets ties keep the lower candidate; e.g. 24000 is 8000 from both 16000
      // and 32000 and becomes 16000.
      if (currentDelta < delta) {
        best = candidate
        delta = currentDelta
      }
    }
    return best
  }

  private fun normalizeOrientation(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
      "landscape", "horizontal" -> "landscape"
      else -> "portrait"
    }
  }

  private fun normalizeCodec(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
      "h265", "hevc" -> "h265"
      else -> "h264"
    }
  }

  private fun normalizeMirror(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
      "enable" -> "enable"
      "disable" -> "disable"
      else -> "auto"
    }
  }

  // Settings that only take effect on a newly built pusher.
  private fun structuralConfigKey(): String {
    // Joined with "|" into one string that setConfig compares before and after; mirror, mute,
    // beauty and auto-preview are not in the key, so changing them never forces a rebuild, while a
    // facing change does.
    return listOf(
      videoWidth,
      videoHeight,
      videoFps,
      targetVideoBitrateKbps,
      minVideoBitrateKbps,
      keyframeIntervalSec,
      audioBitrateKbps,
      audioSampleRate,
      audioStereo,
      wantFrontCamera,
      adaptiveBitrate,
      pushOrientation,
      videoCodec
    ).joinToString("|")
  }

  private fun safeIsPushing(livePusher: AlivcLivePusher): Boolean {
    // Any exception counts as not pushing, so callers take their idle path.
    return try {
      livePusher.isPushing
    } catch (_: Throwable) {
      false
    }
  }

  private fun emitAliError(prefix: String, error: AlivcLivePushError) {
    emit("error", error.code.toDouble(), 0.0, "$prefix error: ${error.msg ?: error.toString()}")
  }

  private fun emitSdkError(prefix: String, error: Throwable) {
    emit("error", ALEX_ALIPUSH_ERR_UNKNOWN.toDouble(), 0.0, "$prefix: ${safeMessage(error)}")
  }

  private fun safeMessage(error: Throwable): String {
    return error.message ?: error.javaClass.simpleName
  }

  private fun emit(name: String, v1: Double, v2: Double, message: String) {
    // Messages are sanitized before delivery; off the main thread, delivery is posted and the
    // callback is read again so one cleared by release is skipped.
    val callback = eventCallback ?: return
    val safeMessage = sanitizeEventMessage(message)
    if (Looper.myLooper() == Looper.getMainLooper()) {
      callback(name, v1, v2, safeMessage)
    } else {
      mainHandler.post {
        eventCallback?.invoke(name, v1, v2, safeMessage)
      }
    }
  }

  // Masks push URLs and auth query values before they reach the callback.
  private fun sanitizeEventMessage(message: String): String {
    // The exact last URL is masked first, then any URL with a known scheme, then auth query values
    // keep their key and lose their value; e.g. "token=abc&x=1" becomes "token=[redacted]&x=1".
    val urlMasked = if (lastPushUrl.isNotBlank()) {
      message.replace(lastPushUrl, "[push-url]")
    } else {
      message
    }
    return EVENT_URL_PATTERN.replace(urlMasked, "[push-url]")
      .replace(EVENT_QUERY_PATTERN) { match ->
        "${match.groupValues[1]}[redacted]"
      }
  }

  /**
   * Runs immediately on the main thread; from other threads it is posted, so it runs after the
   * caller has returned.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post(block)
    }
  }

  /**
   * Shared by all views in the process: the SDK listener and registration happen once, while the
   * license target follows the latest view that builds a pusher.
   */
  companion object {
    private val sdkLock = Any()
    @Volatile
    internal var licenseTarget: WeakReference<AlexAliPusherNativeView>? = null
    @Volatile
    private var baseListenerInstalled = false
    @Volatile
    private var sdkRegistered = false
    /**
     * Matches rtmp, rtmps, artc, http and https URLs up to the next whitespace,
     * case-insensitively.
     */
    private val EVENT_URL_PATTERN = Regex("(?i)(?:rtmps?|artc|https?)://\\S+")
    private val EVENT_QUERY_PATTERN = Regex("(?i)(\\b(?:auth_key|authkey|token|sign|signature|expires|key|accesskeyid|security-token)=)[^&\\s]+")

    /**
     * Runs before every new pusher is built; updating the target and doing the one-time setup
     * under one lock keeps concurrent callers from installing the listener or registering twice.
     */
    private fun ensureSdkReady(target: AlexAliPusherNativeView) {
      synchronized(sdkLock) {
        licenseTarget = WeakReference(target)
        if (!baseListenerInstalled) {
          AlivcLiveBase.setListener(object : AlivcLiveBaseListener() {
            override fun onLicenceCheck(result: AlivcLiveLicenseCheckResultCode, reason: String?) {
              licenseTarget?.get()?.onLicenseResult(result, reason)
            }
          })
          baseListenerInstalled = true
        }
        if (!sdkRegistered) {
          AlivcLiveBase.registerSDK()
          sdkRegistered = true
        }
      }
    }
  }
}
