/*
 * Wraps a native camera push view as a uni-app component: template attributes land in fields
 * through the `@WXComponentProp` setters, and each setter dispatches to a `$watch` handler
 * registered in `$init`. Handlers either send one narrow runtime change straight to the native
 * view (bitrate, beauty, mirror, mute, adaptive bitrate) or call `scheduleApplyConfig`, which
 * debounces a full `applyConfig` through a shared token and a 60 ms timeout. `applyConfig`
 * normalises the fields (presets, clamping, nearest fps) and passes the whole set to `setConfig`
 * in one call. Script-facing `@JSMethod` calls forward to the view held in `$el` and do nothing
 * while it is null. Native events come back through the callback set in `NVLoad`;
 * `emitNativeEvent` re-emits them and also derives `netstatus` and `statechange` events from them.
 */
package uts.sdk.modules.alexAlipusher

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.times
import io.dcloud.uts.div
import io.dcloud.uts.compareTo
import io.dcloud.uts.component.UTSComponent

open class AlexAlipusherComponent : UTSComponent<AlexAliPusherNativeView> {
    /**
     * `startPush` and `restartPush` only use `url` or `pushUrl` when they get an empty argument,
     * and `url` wins over `pushUrl` when both are set.
     */
    open var pushUrl: String = ""
    open var url: String = ""
    open var width: Number = 1280
    open var height: Number = 720
    open var fps: Number = 25
    open var videoBitrate: Number = 2000
    open var minBitrate: Number = 600
    /**
     * Zero or less means no cap is given, and `resolvedTargetBitrate` falls back to the mode
     * preset or to `videoBitrate`.
     */
    open var maxBitrate: Number = 0
    open var keyframeInterval: Number = 1
    open var audioBitrate: Number = 128
    open var audioSampleRate: Number = 48000
    open var audioStereo: Boolean = false
    open var cameraFacing: String = "front"
    /**
     * When empty, `applyConfig` sends `cameraFacing` as the camera instead.
     */
    open var devicePosition: String = ""
    open var localMirror: String = "auto"
    open var remoteMirror: String = "enable"
    open var adaptiveBitrate: Boolean = true
    open var muted: Boolean = false
    open var autoPreview: Boolean = true
    open var skinBuffing: Number = 0.5
    open var skinSharpen: Number = 0.15
    open var skinWhitening: Number = 0.12
    open var skinBuffingMode: Number = 1
    open var orientation: String = "portrait"
    open var mode: String = "HD"
    open var aspect: String = "9:16"
    open var videoCodec: String = "h264"
    /**
     * A generation counter shared by `scheduleApplyConfig` and the unload hooks. A pending timeout
     * runs only while the counter still holds the value it captured.
     */
    private var applyConfigToken: Number = 0

    constructor(
        instance: UniSDKInstance?,
        parent: AbsVContainer<*>?,
        componentData: AbsComponentData<*>?
    ) : super(instance, parent, componentData) {

    }

    /**
     * `$androidContext` is asserted non-null here. The callback routes every native event into
     * `emitNativeEvent`, so script listeners see them as component events.
     */
    override fun NVLoad(): AlexAliPusherNativeView? {
        // Touches the native view's license target before the view is created
        AlexAliPusherNativeView.licenseTarget
        return AlexAliPusherNativeView(this.`$androidContext`!!).apply {
            setEventCallback { name, bitrate, targetBitrate, info ->
                emitNativeEvent(name, bitrate, targetBitrate, info)
            }
        }
    }


    override fun NVLoaded() {
        // The first full configuration is sent 60 ms after load, so attributes set before the view
        // existed are applied here as well.
        scheduleApplyConfig()
    }

    override fun NVBeforeUnload() {
        // Bumping the token makes any pending `applyConfig` timeout return early, so it will not
        // call `setConfig` after `release`.
        applyConfigToken += 1
        this.`$el`?.release()
    }

    override fun NVUnloaded() {
        // Same invalidation as in `NVBeforeUnload`. Whichever unload hook runs, a timeout still in
        // flight is dropped.
        applyConfigToken += 1
        this.`$el`?.release()
    }

    /**
     * Debounce: if `width` and `height` change together, the two calls capture tokens 5 and 6. The
     * first timeout sees 5 != 6 and returns, so `applyConfig` runs once with both new values.
     */
    open fun scheduleApplyConfig() {
        applyConfigToken += 1
        val token: Number = applyConfigToken
        setTimeout({
            if (token != applyConfigToken) {
                return@setTimeout
            }
            applyConfig()
        }, 60)
    }

    /**
     * The order of precedence is a positive `maxBitrate`, then a preset for mode SD, HD or FHD
     * (case-insensitive), then `videoBitrate`. For example, with `maxBitrate` 0, mode "hd" and
     * `videoBitrate` 5000 the result is 2000. Because the default mode is HD, `videoBitrate` only
     * counts for a mode outside the presets. The result is rounded and is at least 100.
     */
    open fun resolvedTargetBitrate(): Number {
        var target: Number = if (maxBitrate > 0) maxBitrate else videoBitrate
        if (maxBitrate <= 0) {
            val normalizedMode: String = mode.toUpperCase()
            when (normalizedMode) {
                "SD" -> target = 1500
                "HD" -> target = 2000
                "FHD" -> target = 3000
            }
        }
        return Math.max(100, Math.round(target))
    }

    open fun resolvedBeautyStrength(value: Number): Number {
        // Clamps to [0, 1]: 1.4 gives 1 and -0.2 gives 0.
        return Math.min(1, Math.max(0, value))
    }

    open fun resolvedSkinBuffingMode(): Number {
        // Any value other than exactly 2, including 0 or 3, resolves to mode 1.
        if (skinBuffingMode == 2) {
            return 2
        }
        return 1
    }

    /**
     * Picks the allowed rate nearest to `fps`. The strict `<` keeps the earlier, lower candidate
     * on a tie, so 24 gives 25, 22.5 gives 20 (both differ by 2.5), and 60 gives 30.
     */
    open fun resolvedFps(): Number {
        val allowed: UTSArray<Number> = _uA(8, 10, 12, 15, 20, 25, 30)
        var best: Number = allowed[0]
        var bestDiff: Number = Math.abs(fps - best)
        var index: Number = 1
        while (index < allowed.length) {
            val candidate: Number = allowed[index]
            val diff: Number = Math.abs(fps - candidate)
            if (diff < bestDiff) {
                best = candidate
                bestDiff = diff
            }
            index += 1
        }
        return best
    }

    /**
     * A preset mode replaces the `width` and `height` attributes entirely, so those attributes
     * only count when the mode is not SD, HD or FHD.
     */
    open fun resolvedSize(): UTSArray<Number> {
        var targetWidth: Number = width
        var targetHeight: Number = height
        val normalizedMode: String = mode.toUpperCase()
        when (normalizedMode) {
            "SD" -> {
                targetWidth = 960
                targetHeight = 540
            }
            "HD" -> {
                targetWidth = 1280
                targetHeight = 720
            }
            "FHD" -> {
                targetWidth = 1920
                targetHeight = 1080
            }
        }
        // Only "3:4" changes the size: HD width 1280 gives height 960. Any other aspect, including
        // the default "9:16", keeps the preset or attribute size as it is.
        if (aspect == "3:4") {
            targetHeight = Math.round(targetWidth * 3 / 4)
        }
        return _uA(targetWidth, targetHeight)
    }

    open fun applyConfig() {
        val size: UTSArray<Number> = resolvedSize()
        val targetBitrate: Number = resolvedTargetBitrate()
        // The floor keeps the minimum at 100 or more, and the outer `min` keeps it at or below the
        // target. With a target of 2000, `minBitrate` 600 gives 600 and `minBitrate` 3000 gives
        // 2000.
        val minTargetBitrate: Number = Math.min(targetBitrate, Math.max(100, Math.round(minBitrate)))
        val device: String = if (devicePosition.length > 0) devicePosition else cameraFacing
        // The arguments are positional and must stay in the order of `setConfig`'s parameter list.
        // `autoPreview` has no watcher, so a change to it reaches the view only through a later
        // full reapply.
        this.`$el`?.setConfig(
            size[0],
            size[1],
            resolvedFps(),
            targetBitrate,
            minTargetBitrate,
            keyframeInterval,
            audioBitrate,
            audioSampleRate,
            audioStereo,
            device,
            adaptiveBitrate,
            muted,
            autoPreview,
            resolvedBeautyStrength(skinBuffing),
            resolvedBeautyStrength(skinSharpen),
            resolvedBeautyStrength(skinWhitening),
            resolvedSkinBuffingMode(),
            orientation,
            videoCodec,
            localMirror,
            remoteMirror
        )
    }

    /**
     * Sends only the bitrate pair to a running view. It uses the same target and minimum rules as
     * `applyConfig`, without a full reconfiguration.
     */
    open fun applyRuntimeBitrate() {
        val targetBitrate: Number = resolvedTargetBitrate()
        val minTargetBitrate: Number = Math.min(targetBitrate, Math.max(100, Math.round(minBitrate)))
        this.`$el`?.setVideoBitrate(targetBitrate, minTargetBitrate)
    }

    open fun applyRuntimeBasicBeauty() {
        // Beauty values are clamped here as well, so a runtime change can never send strengths
        // outside [0, 1].
        this.`$el`?.setBasicBeauty(
            resolvedBeautyStrength(skinBuffing),
            resolvedBeautyStrength(skinSharpen),
            resolvedBeautyStrength(skinWhitening),
            resolvedSkinBuffingMode()
        )
    }

    /**
     * With `uiThread = false`, Weex does not post this call to the UI thread; it runs on the
     * thread that makes the script call.
     */
    @JSMethod(uiThread = false)
    fun startPreview() {
        this.`$el`?.startPreview()
    }

    @JSMethod(uiThread = false)
    fun stopPreview() {
        this.`$el`?.stopPreview()
    }

    @JSMethod(uiThread = false)
    fun startPush(url: String) {
        var resolvedUrl = url
        if (resolvedUrl.length <= 0) {
            if (this.url.length > 0) {
                resolvedUrl = this.url
            } else {
                resolvedUrl = pushUrl
            }
        }
        if (resolvedUrl.length == 0) {
            // Reported through `emitNativeEvent`, so listeners get an `error` event with bitrate
            // 2101 and also a `statechange` with code 5000.
            emitNativeEvent("error", 2101, 0, "pushUrl is empty")
            return
        }
        this.`$el`?.startPush(resolvedUrl)
    }

    @JSMethod(uiThread = false)
    fun restartPush(url: String) {
        var resolvedUrl = url
        if (resolvedUrl.length <= 0) {
            if (this.url.length > 0) {
                resolvedUrl = this.url
            } else {
                resolvedUrl = pushUrl
            }
        }
        if (resolvedUrl.length == 0) {
            emitNativeEvent("error", 2101, 0, "pushUrl is empty")
            return
        }
        this.`$el`?.restartPush(resolvedUrl)
    }

    @JSMethod(uiThread = false)
    fun stopPush() {
        this.`$el`?.stopPush()
    }

    @JSMethod(uiThread = false)
    fun pausePush() {
        this.`$el`?.pausePush()
    }

    @JSMethod(uiThread = false)
    fun resumePush() {
        this.`$el`?.resumePush()
    }

    @JSMethod(uiThread = false)
    fun switchCamera() {
        this.`$el`?.switchCamera()
    }

    @JSMethod(uiThread = false)
    fun setTorch(on: Boolean) {
        this.`$el`?.setTorch(on)
    }

    @JSMethod(uiThread = false)
    fun takeSnapshot() {
        this.`$el`?.takeSnapshot()
    }

    @JSMethod(uiThread = false)
    fun isStreaming(): Boolean {
        // Reports false while no native view is attached.
        return this.`$el`?.isStreaming() ?: false
    }

    @JSMethod(uiThread = false)
    fun getSentVideoFrames(): Number {
        // Reports 0 while no native view is attached.
        return this.`$el`?.getSentVideoFrames() ?: 0
    }

    @JSMethod(uiThread = false)
    fun start() {
        startPush("")
    }

    @JSMethod(uiThread = false)
    fun stop() {
        stopPush()
    }

    @JSMethod(uiThread = false)
    fun pause() {
        pausePush()
    }

    @JSMethod(uiThread = false)
    fun resume() {
        resumePush()
    }

    @JSMethod(uiThread = false)
    fun snapshot() {
        takeSnapshot()
    }

    @JSMethod(uiThread = false)
    fun toggleTorch(on: Boolean) {
        setTorch(on)
    }

    /**
     * Every event is emitted under its own name with `bitrate`, `targetBitrate` and `info`,
     * whether or not it is also mapped below.
     */
    open fun emitNativeEvent(name: String, v1: Number, v2: Number, message: String) {
        this.`$emit`(name, _uO(
            "bitrate" to v1,
            "targetBitrate" to v2,
            "info" to message
        ))
        // For `newbitrate`, both `videoBitrate` and `netSpeed` carry v1, while audio bitrate and
        // fps are sent as 0. The early return means `newbitrate` never produces a `statechange`.
        if (name == "newbitrate") {
            this.`$emit`("netstatus", _uO(
                "info" to _uO(
                    "videoBitrate" to v1,
                    "audioBitrate" to 0,
                    "videoFPS" to 0,
                    "netSpeed" to v1
                )
            ))
            return
        }
        val stateCode: Number = uniStateCode(name)
        if (stateCode != 0) {
            this.`$emit`("statechange", _uO("code" to stateCode))
        }
    }

    /**
     * Maps native event names to status codes. Any name not listed gives 0, and `emitNativeEvent`
     * then sends no `statechange`.
     */
    open fun uniStateCode(name: String): Number {
        if (name == "connectionsuccess") {
            return 1002
        }
        if (name == "prepared") {
            return 1003
        }
        if (name == "connectionfailed" || name == "disconnect") {
            return -1307
        }
        if (name == "error") {
            return 5000
        }
        return 0
    }

    /**
     * Registers the handlers that the `$componentWatchDispatch` calls in the setters trigger.
     * `pushUrl`, `url` and `autoPreview` have no handler here; the URLs are read only when a push
     * starts.
     */
    override fun `$init`() {
        // Mute goes straight to the view, with no debounce and no full reconfiguration.
        this.`$watch`("muted", { value: Boolean, oldValue: Boolean ->
            this.`$el`?.setMuted(value)
        })
        // Changes to `videoBitrate` and `minBitrate` use the runtime bitrate path. The default HD
        // preset makes `videoBitrate` have no effect here.
        this.`$watch`("videoBitrate", { value: Number, oldValue: Number ->
            applyRuntimeBitrate()
        })
        this.`$watch`("minBitrate", { value: Number, oldValue: Number ->
            applyRuntimeBitrate()
        })
        // `maxBitrate` triggers a full debounced reapply, unlike the other two bitrate fields.
        this.`$watch`("maxBitrate", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("width", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("height", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("fps", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("keyframeInterval", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("audioBitrate", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("audioSampleRate", { value: Number, oldValue: Number ->
            scheduleApplyConfig()
        })
        this.`$watch`("audioStereo", { value: Boolean, oldValue: Boolean ->
            scheduleApplyConfig()
        })
        // Applied directly with the new value. The full config also carries this flag on the next
        // reapply.
        this.`$watch`("adaptiveBitrate", { value: Boolean, oldValue: Boolean ->
            this.`$el`?.setAdaptiveBitrate(value)
        })
        // Each of the four beauty fields resends all four clamped values together.
        this.`$watch`("skinBuffing", { value: Number, oldValue: Number ->
            applyRuntimeBasicBeauty()
        })
        this.`$watch`("skinSharpen", { value: Number, oldValue: Number ->
            applyRuntimeBasicBeauty()
        })
        this.`$watch`("skinWhitening", { value: Number, oldValue: Number ->
            applyRuntimeBasicBeauty()
        })
        this.`$watch`("skinBuffingMode", { value: Number, oldValue: Number ->
            applyRuntimeBasicBeauty()
        })
        // The handler reads both fields rather than `value`, so the view always receives the
        // current local and remote pair together.
        this.`$watch`("localMirror", { value: String, oldValue: String ->
            this.`$el`?.setMirror(localMirror, remoteMirror)
        })
        this.`$watch`("remoteMirror", { value: String, oldValue: String ->
            this.`$el`?.setMirror(localMirror, remoteMirror)
        })
        // Camera, mode, orientation, aspect and codec changes all go through the debounced full
        // reapply, because they change what `applyConfig` computes.
        this.`$watch`("devicePosition", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
        this.`$watch`("cameraFacing", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
        this.`$watch`("mode", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
        this.`$watch`("orientation", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
        this.`$watch`("aspect", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
        this.`$watch`("videoCodec", { value: String, oldValue: String ->
            scheduleApplyConfig()
        })
    }

    @WXComponentProp(name = "pushUrl")
    public fun componentSetPushUrl(value: String) {
        pushUrl = value
        this.`$componentWatchDispatch`("pushUrl", value)
    }

    @WXComponentProp(name = "url")
    public fun componentSetUrl(value: String) {
        url = value
        this.`$componentWatchDispatch`("url", value)
    }

    @WXComponentProp(name = "width")
    public fun componentSetWidth(value: Number) {
        width = value
        this.`$componentWatchDispatch`("width", value)
    }

    @WXComponentProp(name = "height")
    public fun componentSetHeight(value: Number) {
        height = value
        this.`$componentWatchDispatch`("height", value)
    }

    @WXComponentProp(name = "fps")
    public fun componentSetFps(value: Number) {
        fps = value
        this.`$componentWatchDispatch`("fps", value)
    }

    @WXComponentProp(name = "videoBitrate")
    public fun componentSetVideoBitrate(value: Number) {
        videoBitrate = value
        this.`$componentWatchDispatch`("videoBitrate", value)
    }

    @WXComponentProp(name = "minBitrate")
    public fun componentSetMinBitrate(value: Number) {
        minBitrate = value
        this.`$componentWatchDispatch`("minBitrate", value)
    }

    @WXComponentProp(name = "maxBitrate")
    public fun componentSetMaxBitrate(value: Number) {
        maxBitrate = value
        this.`$componentWatchDispatch`("maxBitrate", value)
    }

    @WXComponentProp(name = "keyframeInterval")
    public fun componentSetKeyframeInterval(value: Number) {
        keyframeInterval = value
        this.`$componentWatchDispatch`("keyframeInterval", value)
    }

    @WXComponentProp(name = "audioBitrate")
    public fun componentSetAudioBitrate(value: Number) {
        audioBitrate = value
        this.`$componentWatchDispatch`("audioBitrate", value)
    }

    @WXComponentProp(name = "audioSampleRate")
    public fun componentSetAudioSampleRate(value: Number) {
        audioSampleRate = value
        this.`$componentWatchDispatch`("audioSampleRate", value)
    }

    @WXComponentProp(name = "audioStereo")
    public fun componentSetAudioStereo(value: Boolean) {
        audioStereo = value
        this.`$componentWatchDispatch`("audioStereo", value)
    }

    @WXComponentProp(name = "cameraFacing")
    public fun componentSetCameraFacing(value: String) {
        cameraFacing = value
        this.`$componentWatchDispatch`("cameraFacing", value)
    }

    @WXComponentProp(name = "devicePosition")
    public fun componentSetDevicePosition(value: String) {
        devicePosition = value
        this.`$componentWatchDispatch`("devicePosition", value)
    }

    @WXComponentProp(name = "localMirror")
    public fun componentSetLocalMirror(value: String) {
        localMirror = value
        this.`$componentWatchDispatch`("localMirror", value)
    }

    @WXComponentProp(name = "remoteMirror")
    public fun componentSetRemoteMirror(value: String) {
        remoteMirror = value
        this.`$componentWatchDispatch`("remoteMirror", value)
    }

    @WXComponentProp(name = "adaptiveBitrate")
    public fun componentSetAdaptiveBitrate(value: Boolean) {
        adaptiveBitrate = value
        this.`$componentWatchDispatch`("adaptiveBitrate", value)
    }

    @WXComponentProp(name = "muted")
    public fun componentSetMuted(value: Boolean) {
        muted = value
        this.`$componentWatchDispatch`("muted", value)
    }

    @WXComponentProp(name = "autoPreview")
    public fun componentSetAutoPreview(value: Boolean) {
        autoPreview = value
        this.`$componentWatchDispatch`("autoPreview", value)
    }

    @WXComponentProp(name = "skinBuffing")
    public fun componentSetSkinBuffing(value: Number) {
        skinBuffing = value
        this.`$componentWatchDispatch`("skinBuffing", value)
    }

    @WXComponentProp(name = "skinSharpen")
    public fun componentSetSkinSharpen(value: Number) {
        skinSharpen = value
        this.`$componentWatchDispatch`("skinSharpen", value)
    }

    @WXComponentProp(name = "skinWhitening")
    public fun componentSetSkinWhitening(value: Number) {
        skinWhitening = value
        this.`$componentWatchDispatch`("skinWhitening", value)
    }

    @WXComponentProp(name = "skinBuffingMode")
    public fun componentSetSkinBuffingMode(value: Number) {
        skinBuffingMode = value
        this.`$componentWatchDispatch`("skinBuffingMode", value)
    }

    @WXComponentProp(name = "orientation")
    public fun componentSetOrientation(value: String) {
        orientation = value
        this.`$componentWatchDispatch`("orientation", value)
    }

    @WXComponentProp(name = "mode")
    public fun componentSetMode(value: String) {
        mode = value
        this.`$componentWatchDispatch`("mode", value)
    }

    @WXComponentProp(name = "aspect")
    public fun componentSetAspect(value: String) {
        aspect = value
        this.`$componentWatchDispatch`("aspect", value)
    }

    @WXComponentProp(name = "videoCodec")
    public fun componentSetVideoCodec(value: String) {
        videoCodec = value
        this.`$componentWatchDispatch`("videoCodec", value)
    }

}
