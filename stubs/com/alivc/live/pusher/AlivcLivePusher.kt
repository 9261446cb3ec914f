// Stand-in for the Alibaba Cloud live push SDK (com.alivc.live.*), which streams a camera to a
// server and needs a licence: the members the alexAlipusher view calls. Its licence check always
// fails (no licence can be had here), so a push is always refused through the error listener.
// Preview, config, camera switch, torch, mirror, mute and snapshot run: preview "frames" go through
// the custom filter on the main looper at 10 fps, and a snapshot is a plain generated image.
package com.alivc.live.pusher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.alivc.component.custom.AlivcLivePushCustomFilter

class AlivcLivePusher {
    private val handler = Handler(Looper.getMainLooper())
    private var config: AlivcLivePushConfig? = null
    private var filter: AlivcLivePushCustomFilter? = null
    private var filterCreated = false
    private var info: AlivcLivePushInfoListener? = null
    private var network: AlivcLivePushNetworkListener? = null
    private var errors: AlivcLivePushErrorListener? = null
    private var previewing = false

    var isPushing = false
        private set
    var lastError: AlivcLivePushError? = null
        private set
    var isMute = false
        private set
    var isFlash = false
        private set
    var isFrontCamera = false
        private set
    var previewMirror = false
        private set
    var pushMirror = false
        private set
    var targetVideoBitrate = 0
        private set
    var minVideoBitrate = 0
        private set
    var previewOrientation: AlivcPreviewOrientationEnum? = null
        private set

    /**
     * The context is ignored and no camera is opened here, unlike the SDK, whose pusher prepares
     * the camera and encoder from this config.
     */
    fun init(context: Context, config: AlivcLivePushConfig) {
        this.config = config
        isFrontCamera = config["cameraType"] == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
        previewMirror = config["previewMirror"] == true
        pushMirror = config["pushMirror"] == true
        targetVideoBitrate = config["targetVideoBitrate"] as? Int ?: 0
        minVideoBitrate = config["minVideoBitrate"] as? Int ?: 0
        previewOrientation = config["previewOrientation"] as? AlivcPreviewOrientationEnum
    }

    fun getConfig(): AlivcLivePushConfig? = config
    fun setCustomFilter(filter: AlivcLivePushCustomFilter?) { this.filter = filter }
    fun setLivePushInfoListener(l: AlivcLivePushInfoListener?) { info = l }
    fun setLivePushNetworkListener(l: AlivcLivePushNetworkListener?) { network = l }
    fun setLivePushErrorListener(l: AlivcLivePushErrorListener?) { errors = l }

    /**
     * The surface view is never drawn on, whereas the SDK renders the camera preview into it.
     */
    fun startPreview(surfaceView: SurfaceView) {
        checkNotNull(config) { "init first" }
        previewing = true
        handler.post {
            info?.onPreviewStarted(this)
            info?.onFirstFramePreviewed(this)
            frame()
        }
    }

    private fun frame() {
        if (!previewing) return
        val video = config?.getVideoConfig()
        val (w, h) = video?.resolution?.size ?: (540 to 960)
        filter?.let {
            if (!filterCreated) { it.customFilterCreate(); filterCreated = true }
            // The filter gets texture 0 and extra 0 on every frame, and the texture it returns is
            // dropped, whereas the SDK passes each camera frame's texture and uses the returned
            // one downstream.
            it.customFilterProcess(0, w, h, 0)
        }
        handler.postDelayed({ frame() }, 100)
    }

    fun stopPreview() {
        if (!previewing) return
        previewing = false
        handler.post { info?.onPreviewStopped(this) }
    }

    /** No licence: the push is refused through the error listener. */
    fun startPushAsync(url: String) = refuse()
    fun restartPushAsync() = refuse()
    fun resumeAsync() = refuse()

    private fun refuse() {
        val error = AlivcLivePushError.LICENSE_INVALID
        lastError = error
        handler.post { errors?.onSDKError(this, error) }
    }

    fun stopPush() { check(isPushing) { "not pushing" } }
    fun pause() { check(isPushing) { "not pushing" } }
    fun switchCamera() { isFrontCamera = !isFrontCamera }
    /**
     * Flash support here depends only on which side the camera faces, with no question to the
     * device's hardware, unlike the SDK.
     */
    fun isCameraSupportFlash(): Boolean = !isFrontCamera
    fun setFlash(on: Boolean) { isFlash = on }
    fun setMute(mute: Boolean) { isMute = mute }
    fun setTargetVideoBitrate(kbps: Int) { targetVideoBitrate = kbps }
    fun setMinVideoBitrate(kbps: Int) { minVideoBitrate = kbps }
    fun setPreviewOrientation(orientation: AlivcPreviewOrientationEnum) { previewOrientation = orientation }
    fun setPreviewMirror(mirror: Boolean) { previewMirror = mirror }
    fun setPushMirror(mirror: Boolean) { pushMirror = mirror }

    /** A plain generated frame of the configured size, count times. */
    fun snapshot(count: Int, interval: Int, listener: AlivcSnapshotListener) {
        val (w, h) = config?.getVideoConfig()?.resolution?.size ?: (540 to 960)
        repeat(count) { i ->
            handler.postDelayed({
                // Each snapshot is a dark grey bitmap at a quarter of the configured size, such as
                // 135 by 240 for 540p, instead of a captured frame.
                listener.onSnapshot(Bitmap.createBitmap(w / 4, h / 4, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.DKGRAY) })
            }, (i * interval).toLong())
        }
    }

    /**
     * A new object with every counter at zero is returned on each call, whereas the SDK reports
     * the stream's current figures.
     */
    fun getLivePushStatsInfo(): AlivcLivePushStatsInfo = AlivcLivePushStatsInfo()

    fun destroy() {
        previewing = false
        if (filterCreated) filter?.customFilterDestroy()
        filterCreated = false
        handler.removeCallbacksAndMessages(null)
    }
}

/** The push settings, kept by name as they were set. */
class AlivcLivePushConfig {
    private val values = HashMap<String, Any?>()
    operator fun get(name: String): Any? = values[name]
    private fun put(name: String, value: Any?) { values[name] = value }

    fun getVideoConfig(): AlivcLivePushVideoConfig? = values["videoConfig"] as? AlivcLivePushVideoConfig
    fun setLivePushMode(v: com.alivc.live.annotations.AlivcLiveMode) = put("livePushMode", v)
    fun setVideoConfig(v: AlivcLivePushVideoConfig) = put("videoConfig", v)
    fun setInitialVideoBitrate(v: Int) = put("initialVideoBitrate", v)
    fun setTargetVideoBitrate(v: Int) = put("targetVideoBitrate", v)
    fun setMinVideoBitrate(v: Int) = put("minVideoBitrate", v)
    fun setQualityMode(v: AlivcQualityModeEnum) = put("qualityMode", v)
    fun setEnableBitrateControl(v: Boolean) = put("enableBitrateControl", v)
    fun setEnableAutoResolution(v: Boolean) = put("enableAutoResolution", v)
    fun setPreviewOrientation(v: AlivcPreviewOrientationEnum) = put("previewOrientation", v)
    fun setPreviewDisplayMode(v: AlivcPreviewDisplayMode) = put("previewDisplayMode", v)
    fun setCameraType(v: AlivcLivePushCameraTypeEnum) = put("cameraType", v)
    fun setPreviewMirror(v: Boolean) = put("previewMirror", v)
    fun setPushMirror(v: Boolean) = put("pushMirror", v)
    fun setAutoFocus(v: Boolean) = put("autoFocus", v)
    fun setFlash(v: Boolean) = put("flash", v)
    fun setAudioBitRate(v: Int) = put("audioBitRate", v)
    fun setAudioSampleRate(v: AlivcAudioSampleRateEnum) = put("audioSampleRate", v)
    fun setAudioChannels(v: AlivcAudioChannelEnum) = put("audioChannels", v)
    fun setVideoEncodeType(v: AlivcEncodeType) = put("videoEncodeType", v)
    fun setEnableVideoCodecDowngrade(v: Boolean) = put("enableVideoCodecDowngrade", v)
    fun setConnectRetryCount(v: Int) = put("connectRetryCount", v)
    fun setConnectRetryInterval(v: Int) = put("connectRetryInterval", v)
}

class AlivcLivePushVideoConfig {
    var resolution: AlivcResolutionEnum = AlivcResolutionEnum.RESOLUTION_540P
    var initialBitrate = 0
    var targetBitrate = 0
    var minBitrate = 0
    var fps = 20
    var gop: AlivcVideoEncodeGopEnum = AlivcVideoEncodeGopEnum.GOP_TWO
}

class AlivcLivePushStatsInfo {
    var totalFramesOfUploadedVideo: Long = 0
    var videoUploadFps: Int = 0
    var videoUploadBitrate: Int = 0
}

class AlivcLivePushError(val code: Int, val msg: String?) {
    override fun toString(): String = "$code: $msg"

    companion object {
        val LICENSE_INVALID = AlivcLivePushError(-1001, "license is invalid, push refused")
    }
}

enum class AlivcResolutionEnum(val size: Pair<Int, Int>) { RESOLUTION_540P(540 to 960), RESOLUTION_720P(720 to 1280), RESOLUTION_1080P(1080 to 1920) }
enum class AlivcQualityModeEnum { QM_RESOLUTION_FIRST, QM_FLUENCY_FIRST, QM_CUSTOM }
enum class AlivcPreviewOrientationEnum { ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE_HOME_RIGHT, ORIENTATION_LANDSCAPE_HOME_LEFT }
enum class AlivcPreviewDisplayMode { ALIVC_LIVE_PUSHER_PREVIEW_SCALE_FILL, ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FIT, ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL }
enum class AlivcLivePushCameraTypeEnum { CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT }
enum class AlivcAudioSampleRateEnum { AUDIO_SAMPLE_RATE_16000, AUDIO_SAMPLE_RATE_32000, AUDIO_SAMPLE_RATE_44100, AUDIO_SAMPLE_RATE_48000 }
enum class AlivcAudioChannelEnum { AUDIO_CHANNEL_ONE, AUDIO_CHANNEL_TWO }
enum class AlivcEncodeType { Encode_TYPE_H264, Encode_TYPE_H265 }
enum class AlivcVideoEncodeGopEnum { GOP_ONE, GOP_TWO, GOP_THREE, GOP_FOUR, GOP_FIVE }

interface AlivcLivePushInfoListener {
    fun onPreviewStarted(pusher: AlivcLivePusher)
    fun onPreviewStopped(pusher: AlivcLivePusher)
    fun onPushStarted(pusher: AlivcLivePusher)
    fun onPushPaused(pusher: AlivcLivePusher)
    fun onPushResumed(pusher: AlivcLivePusher)
    fun onPushStopped(pusher: AlivcLivePusher)
    fun onPushRestarted(pusher: AlivcLivePusher)
    fun onFirstFramePreviewed(pusher: AlivcLivePusher)
    fun onFirstFramePushed(pusher: AlivcLivePusher)
    fun onDropFrame(pusher: AlivcLivePusher, countBef: Int, countAfter: Int)
    fun onAdjustBitrate(pusher: AlivcLivePusher, currentBitrate: Int, targetBitrate: Int)
    fun onAdjustFps(pusher: AlivcLivePusher, previousFps: Int, currentFps: Int)
    fun onPushStatistics(pusher: AlivcLivePusher, statistics: AlivcLivePushStatsInfo)
}

interface AlivcLivePushNetworkListener {
    fun onReconnectStart(pusher: AlivcLivePusher)
    fun onConnectionLost(pusher: AlivcLivePusher)
    fun onReconnectFail(pusher: AlivcLivePusher)
    fun onReconnectSucceed(pusher: AlivcLivePusher)
    fun onSendDataTimeout(pusher: AlivcLivePusher)
    fun onConnectFail(pusher: AlivcLivePusher)
    fun onNetworkPoor(pusher: AlivcLivePusher)
    fun onNetworkRecovery(pusher: AlivcLivePusher)
    fun onPacketsLost(pusher: AlivcLivePusher)
    fun onSendMessage(pusher: AlivcLivePusher)
    fun onPushURLAuthenticationOverdue(pusher: AlivcLivePusher): String
}

interface AlivcLivePushErrorListener {
    fun onSystemError(pusher: AlivcLivePusher, error: AlivcLivePushError)
    fun onSDKError(pusher: AlivcLivePusher, error: AlivcLivePushError)
}

abstract class AlivcSnapshotListener {
    abstract fun onSnapshot(bitmap: Bitmap)
}
