/*
 * Wraps an AlexAliPlayerNativeView as a UTS component: it keeps template props in fields, pushes
 * them to the native view, exposes player controls as JS methods, and turns native callbacks into
 * emitted events. Props arrive through the componentSet* setters, which store the field and
 * dispatch it to the matching $watch handler registered in $init, and that handler forwards live
 * changes to $el. NVLoad builds the view and routes its event callback into emitNativeEvent.
 * NVLoaded waits 60 ms, pushes the stored configuration, marks the component initialised and only
 * then loads a source. Sources requested before that point are parked in pendingSrc, and
 * appliedSrc suppresses repeat loads of the same URL.
 */
package uts.sdk.modules.alexAliplayer

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.setTimeout
import io.dcloud.uts.component.UTSComponent

open class AlexAliplayerComponent(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : UTSComponent<AlexAliPlayerNativeView>(instance, parent, componentData) {
    /**
     * Read as the startup source in NVLoaded only when no pendingSrc exists; later changes reach
     * the player through the src watcher.
     */
    open var src: String = ""
    /**
     * Has no watcher; it is read each time loadSourceUrl runs, so a change applies from the next
     * source load onward.
     */
    open var autoplay: Boolean = false
    open var loop: Boolean = false
    open var muted: Boolean = false
    open var controls: Boolean = true
    open var objectFit: String = "contain"
    open var format: String = "auto"
    open var enableQuic: Boolean = true
    /**
     * Like autoplay and format, it is passed on every setSource call rather than watched.
     */
    open var timeupdateInterval: Number = 250
    open var playbackRate: Number = 1
    open var borderRadius: Number = 0
    open var poster: String = ""
    open var gestureEnabled: Boolean = true
    open var gestureSeekEnabled: Boolean = true
    open var gestureOverlayEnabled: Boolean = true
    open var gestureVolumeEnabled: Boolean = true
    open var gestureBrightnessEnabled: Boolean = true
    open var title: String = ""
    open var lockControlEnabled: Boolean = true
    open var fullscreenOrientation: String = "auto"
    open var downloadControlEnabled: Boolean = false
    open var fallbackSource: String = ""
    open var fallbackFormat: String = "auto"
    /**
     * Pushed once in NVLoaded and never watched, so changing it after load does not reach the
     * view.
     */
    open var initialTime: Number = 0
    /**
     * The default of -1 matches no branch in setFullscreenDirection, which leaves
     * fullscreenOrientation in effect.
     */
    open var direction: Number = -1
    /**
     * This flag and the cache and recovery numbers below are sent only once, in NVLoaded; none of
     * them has a watcher.
     */
    open var live: Boolean = false
    open var minCache: Number = 5
    open var maxCache: Number = 30
    open var maxLiveOffset: Number = 15
    open var liveCatchupThreshold: Number = 5
    open var liveStableRecovery: Number = 20
    open var maxBitrate: Number = 0
    /**
     * False until the NVLoaded timer fires; while false, setSourceUrl, reloadSourceUrl and the src
     * watcher do not touch the view.
     */
    private var videoInited: Boolean = false
    /**
     * Last URL handed to the view; setSourceUrl skips a URL equal to it, and stop and
     * releasePlayer clear it so the same URL can load again.
     */
    private var appliedSrc: String = ""
    /**
     * Holds a URL requested before initialisation; NVLoaded consumes it in preference to src and
     * then clears it.
     */
    private var pendingSrc: String = ""
    /**
     * Builds the view from the Android context (the !! throws if it is null) and sends every
     * native callback through emitNativeEvent, which shapes the payload.
     */
    override fun NVLoad(): AlexAliPlayerNativeView {
        return AlexAliPlayerNativeView(`$androidContext`!!).apply({
            setEventCallback({ name, currentTime, duration, message ->
                this@AlexAliplayerComponent.emitNativeEvent(name, currentTime, duration, message)
            })
        })
    }
    /**
     * Configuration is pushed after a 60 ms setTimeout rather than immediately; the source is
     * loaded last, so every setting is already on the view when setSource runs.
     */
    override fun NVLoaded() {
        setTimeout(fun(){
            `$el`?.setQuicEnabled(enableQuic)
            `$el`?.setBorderRadius(borderRadius)
            `$el`?.setPlaybackRate(playbackRate)
            `$el`?.setPoster(this.resolvePosterPath(this.poster))
            `$el`?.setGestureEnabled(gestureEnabled)
            `$el`?.setGestureSeekEnabled(gestureSeekEnabled)
            `$el`?.setGestureOverlayEnabled(gestureOverlayEnabled)
            `$el`?.setGestureVolumeEnabled(gestureVolumeEnabled)
            `$el`?.setGestureBrightnessEnabled(gestureBrightnessEnabled)
            `$el`?.setTitle(title)
            `$el`?.setLockControlEnabled(lockControlEnabled)
            `$el`?.setFullscreenOrientation(fullscreenOrientation)
            `$el`?.setDownloadControlEnabled(downloadControlEnabled)
            // Runs after setFullscreenOrientation so that a direction of 0, 90 or -90 overrides
            // the orientation prop; the default of -1 leaves it alone.
            this.setFullscreenDirection(direction)
            `$el`?.setInitialTime(initialTime)
            `$el`?.setLiveConfig(live, minCache, maxCache)
            `$el`?.setLiveRecoveryConfig(maxLiveOffset, liveCatchupThreshold, liveStableRecovery)
            `$el`?.setMaxBitrate(maxBitrate)
            `$el`?.setFallbackSource(fallbackSource, fallbackFormat)
            // A URL requested by method before init beats the prop: with setSourceUrl("a") called
            // early and src "b", "a" is what loads.
            val autoSrc = if (this.pendingSrc.length > 0) {
                this.pendingSrc
            } else {
                src
            }
            this.pendingSrc = ""
            // Must be set before applySourceFromProp, otherwise setSourceUrl would see the
            // component as uninitialised and just park the URL again.
            this.videoInited = true
            // With neither a pending URL nor a src prop nothing loads and no error event is sent.
            if (autoSrc.length > 0) {
                this.applySourceFromProp(autoSrc)
            }
        }, 60)
    }
    /**
     * Release is called from this hook and from NVUnloaded and unmounted, so one teardown can call
     * it on the same view more than once.
     */
    override fun NVBeforeUnload() {
        `$el`?.release()
    }
    override fun NVUnloaded() {
        `$el`?.release()
    }
    override fun unmounted() {
        `$el`?.release()
    }
    open fun resolvePosterPath(path: String): String {
        if (path.length == 0) {
            return ""
        }
        if (
            path.startsWith("http://") ||
            path.startsWith("https://") ||
            path.startsWith("file://") ||
            path.startsWith("content://") ||
            path.startsWith("/android_asset/")
        ) {
            return path
        }
        // Checked before the leading-slash test below, since "/static/..." starts with "/" and
        // would otherwise be returned unchanged.
        if (path.startsWith("/static/") || path.startsWith("static/")) {
            return UTSAndroid.getResourcePath(path)
        }
        if (!path.startsWith("/")) {
            return UTSAndroid.getResourcePath(path)
        }
        return path
    }
    /**
     * Differs from calling setSourceUrl directly only in dropping an empty string silently instead
     * of emitting an error event.
     */
    open fun applySourceFromProp(src: String) {
        if (src.length == 0) {
            return
        }
        this.setSourceUrl(src)
    }
    /**
     * Has three outcomes: an empty URL emits an "error" event, a URL before init is parked in
     * pendingSrc, and after init a URL equal to appliedSrc is ignored, otherwise loaded.
     */
    @JSMethod(uiThread = false)
    open fun setSourceUrl(src: String) {
        if (src.length == 0) {
            this.emitNativeEvent("error", 0, 0, "src is empty")
            return
        }
        if (!videoInited) {
            this.pendingSrc = src
            return
        }
        if (src == this.appliedSrc) {
            return
        }
        this.appliedSrc = src
        this.loadSourceUrl(src)
    }
    /**
     * Same as setSourceUrl without the appliedSrc comparison, so passing the current URL forces
     * the view to load it again.
     */
    @JSMethod(uiThread = false)
    open fun reloadSourceUrl(src: String) {
        if (src.length == 0) {
            this.emitNativeEvent("error", 0, 0, "src is empty")
            return
        }
        if (!videoInited) {
            this.pendingSrc = src
            return
        }
        this.appliedSrc = src
        this.loadSourceUrl(src)
    }
    /**
     * Reads autoplay, loop, muted, controls, objectFit, format and timeupdateInterval at call
     * time, so the latest prop values travel with each load.
     */
    open fun loadSourceUrl(src: String) {
        `$el`?.setSource(src, autoplay, loop, muted, controls, objectFit, format, timeupdateInterval)
    }
    @JSMethod(uiThread = false)
    open fun play() {
        `$el`?.play()
    }
    @JSMethod(uiThread = false)
    open fun pause() {
        `$el`?.pause()
    }
    @JSMethod(uiThread = false)
    open fun seek(seconds: Number) {
        `$el`?.seek(seconds)
    }
    @JSMethod(uiThread = false)
    open fun setRate(rate: Number) {
        `$el`?.setPlaybackRate(rate)
    }
    /**
     * 0 maps to "portrait" and 90 or -90 to "landscape"; any other value, such as 180 or the
     * default -1, changes nothing.
     */
    @JSMethod(uiThread = false)
    open fun setFullscreenDirection(dir: Number) {
        if (dir == 0) {
            `$el`?.setFullscreenOrientation("portrait")
        } else if (dir == 90 || dir == -90) {
            `$el`?.setFullscreenOrientation("landscape")
        }
    }
    /**
     * Clearing both source fields means a later setSourceUrl with the same URL is not treated as a
     * duplicate.
     */
    @JSMethod(uiThread = false)
    open fun stop() {
        this.pendingSrc = ""
        this.appliedSrc = ""
        `$el`?.stop()
    }
    /**
     * Unlike the teardown hooks it also resets the source fields; videoInited stays true, so the
     * next setSourceUrl goes straight to the view.
     */
    @JSMethod(uiThread = false)
    open fun releasePlayer() {
        this.pendingSrc = ""
        this.appliedSrc = ""
        `$el`?.release()
    }
    @JSMethod(uiThread = false)
    open fun getCurrentTime(): Number {
        // Returns 0 when there is no view.
        return `$el`?.getCurrentTime() ?: 0
    }
    @JSMethod(uiThread = false)
    open fun getDuration(): Number {
        return `$el`?.getDuration() ?: 0
    }
    @JSMethod(uiThread = false)
    open fun enterFullscreen() {
        `$el`?.enterFullscreen()
    }
    @JSMethod(uiThread = false)
    open fun exitFullscreen() {
        `$el`?.exitFullscreen()
    }
    @JSMethod(uiThread = false)
    open fun lockControls() {
        `$el`?.lockControls()
    }
    @JSMethod(uiThread = false)
    open fun unlockControls() {
        `$el`?.unlockControls()
    }
    @JSMethod(uiThread = false)
    open fun isLocked(): Boolean {
        // Reports false when there is no view.
        return `$el`?.isLocked() ?: false
    }
    @JSMethod(uiThread = false)
    open fun requestPictureInPicture() {
        `$el`?.requestPictureInPicture()
    }
    /**
     * The native callback reuses its two number slots per event: for "loadedmetadata" they carry
     * width and height, for "fullscreenchange" a 1-or-other flag and the direction. Other events
     * carry currentTime and duration.
     */
    open fun emitNativeEvent(name: String, currentTime: Number, duration: Number, message: String) {
        if (name == "loadedmetadata") {
            // Width and height are emitted under both the plain and the video-prefixed keys; a
            // callback of (1920, 1080) gives width 1920 and height 1080 under each.
            this.`$emit`(name, _uO("width" to currentTime, "height" to duration, "videoWidth" to currentTime, "videoHeight" to duration))
            return
        }
        if (name == "fullscreenchange") {
            // A first value of 1 means fullscreen was entered; any other value reports false under
            // both spellings of the key.
            this.`$emit`(name, _uO("fullScreen" to (currentTime == 1), "fullscreen" to (currentTime == 1), "direction" to duration))
            return
        }
        // A message starting with "{" is treated as a JSON detail object and emitted in place of
        // the standard shape; if parsing yields null it falls through to the default payload.
        if (message.length > 0 && message.startsWith("{")) {
            val detail = JSON.parse(message)
            if (detail != null) {
                this.`$emit`(name, detail)
                return
            }
        }
        // The loading flag is true only when message is exactly "1", so a "waiting" event with
        // message "1" emits loading true.
        this.`$emit`(name, _uO("currentTime" to currentTime, "duration" to duration, "message" to message, "loading" to (message == "1")))
    }
    /**
     * Registers the handlers that the componentSet* dispatches feed; every handler uses $el?, so a
     * change arriving with no view is dropped.
     */
    override fun `$init`() {
        `$watch`("src", fun(newValue: String, oldValue: String){
            // Before init NVLoaded reads src itself, so acting here would be redundant.
            if (!videoInited) {
                return
            }
            // Skips unchanged or empty values; setSourceUrl then also skips a URL equal to
            // appliedSrc.
            if (newValue == oldValue || newValue.length == 0) {
                return
            }
            this.applySourceFromProp(newValue)
        })
        `$watch`("muted", fun(newValue: Boolean, _: Boolean){
            `$el`?.setMuted(newValue)
        })
        `$watch`("loop", fun(newValue: Boolean, _: Boolean){
            `$el`?.setLoop(newValue)
        })
        `$watch`("controls", fun(newValue: Boolean, _: Boolean){
            `$el`?.setControlsEnabled(newValue)
        })
        `$watch`("objectFit", fun(newValue: String, _: String){
            `$el`?.setObjectFit(newValue)
        })
        `$watch`("enableQuic", fun(newValue: Boolean, _: Boolean){
            `$el`?.setQuicEnabled(newValue)
        })
        `$watch`("playbackRate", fun(newValue: Number, _: Number){
            `$el`?.setPlaybackRate(newValue)
        })
        `$watch`("borderRadius", fun(newValue: Number, _: Number){
            `$el`?.setBorderRadius(newValue)
        })
        `$watch`("poster", fun(newValue: String, _: String){
            `$el`?.setPoster(this.resolvePosterPath(newValue))
        })
        `$watch`("gestureEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setGestureEnabled(newValue)
        })
        `$watch`("gestureSeekEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setGestureSeekEnabled(newValue)
        })
        `$watch`("gestureOverlayEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setGestureOverlayEnabled(newValue)
        })
        `$watch`("gestureVolumeEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setGestureVolumeEnabled(newValue)
        })
        `$watch`("gestureBrightnessEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setGestureBrightnessEnabled(newValue)
        })
        `$watch`("title", fun(newValue: String, _: String){
            `$el`?.setTitle(newValue)
        })
        `$watch`("lockControlEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setLockControlEnabled(newValue)
        })
        `$watch`("fullscreenOrientation", fun(newValue: String, _: String){
            `$el`?.setFullscreenOrientation(newValue)
        })
        `$watch`("downloadControlEnabled", fun(newValue: Boolean, _: Boolean){
            `$el`?.setDownloadControlEnabled(newValue)
        })
        // The view takes the fallback URL and format together, so each of the two watchers sends
        // the other field's current value alongside the new one.
        `$watch`("fallbackSource", fun(newValue: String, _: String){
            `$el`?.setFallbackSource(newValue, this.fallbackFormat)
        })
        `$watch`("fallbackFormat", fun(newValue: String, _: String){
            `$el`?.setFallbackSource(this.fallbackSource, newValue)
        })
        `$watch`("maxBitrate", fun(newValue: Number, _: Number){
            `$el`?.setMaxBitrate(newValue)
        })
    }
    /**
     * Each setter stores the field first and then dispatches under the same name, so a watcher
     * that reads other fields (as the fallback pair does) sees the updated value.
     */
    @WXComponentProp(name = "src")
    open fun componentSetSrc(value: String) {
        this.src = value
        this.`$componentWatchDispatch`("src", value)
    }
    @WXComponentProp(name = "autoplay")
    open fun componentSetAutoplay(value: Boolean) {
        this.autoplay = value
        this.`$componentWatchDispatch`("autoplay", value)
    }
    @WXComponentProp(name = "loop")
    open fun componentSetLoop(value: Boolean) {
        this.loop = value
        this.`$componentWatchDispatch`("loop", value)
    }
    @WXComponentProp(name = "muted")
    open fun componentSetMuted(value: Boolean) {
        this.muted = value
        this.`$componentWatchDispatch`("muted", value)
    }
    @WXComponentProp(name = "controls")
    open fun componentSetControls(value: Boolean) {
        this.controls = value
        this.`$componentWatchDispatch`("controls", value)
    }
    @WXComponentProp(name = "objectFit")
    open fun componentSetObjectFit(value: String) {
        this.objectFit = value
        this.`$componentWatchDispatch`("objectFit", value)
    }
    @WXComponentProp(name = "format")
    open fun componentSetFormat(value: String) {
        this.format = value
        this.`$componentWatchDispatch`("format", value)
    }
    @WXComponentProp(name = "enableQuic")
    open fun componentSetEnableQuic(value: Boolean) {
        this.enableQuic = value
        this.`$componentWatchDispatch`("enableQuic", value)
    }
    @WXComponentProp(name = "timeupdateInterval")
    open fun componentSetTimeupdateInterval(value: Number) {
        this.timeupdateInterval = value
        this.`$componentWatchDispatch`("timeupdateInterval", value)
    }
    @WXComponentProp(name = "playbackRate")
    open fun componentSetPlaybackRate(value: Number) {
        this.playbackRate = value
        this.`$componentWatchDispatch`("playbackRate", value)
    }
    @WXComponentProp(name = "borderRadius")
    open fun componentSetBorderRadius(value: Number) {
        this.borderRadius = value
        this.`$componentWatchDispatch`("borderRadius", value)
    }
    @WXComponentProp(name = "poster")
    open fun componentSetPoster(value: String) {
        this.poster = value
        this.`$componentWatchDispatch`("poster", value)
    }
    @WXComponentProp(name = "gestureEnabled")
    open fun componentSetGestureEnabled(value: Boolean) {
        this.gestureEnabled = value
        this.`$componentWatchDispatch`("gestureEnabled", value)
    }
    @WXComponentProp(name = "gestureSeekEnabled")
    open fun componentSetGestureSeekEnabled(value: Boolean) {
        this.gestureSeekEnabled = value
        this.`$componentWatchDispatch`("gestureSeekEnabled", value)
    }
    @WXComponentProp(name = "gestureOverlayEnabled")
    open fun componentSetGestureOverlayEnabled(value: Boolean) {
        this.gestureOverlayEnabled = value
        this.`$componentWatchDispatch`("gestureOverlayEnabled", value)
    }
    @WXComponentProp(name = "gestureVolumeEnabled")
    open fun componentSetGestureVolumeEnabled(value: Boolean) {
        this.gestureVolumeEnabled = value
        this.`$componentWatchDispatch`("gestureVolumeEnabled", value)
    }
    @WXComponentProp(name = "gestureBrightnessEnabled")
    open fun componentSetGestureBrightnessEnabled(value: Boolean) {
        this.gestureBrightnessEnabled = value
        this.`$componentWatchDispatch`("gestureBrightnessEnabled", value)
    }
    @WXComponentProp(name = "title")
    open fun componentSetTitle(value: String) {
        this.title = value
        this.`$componentWatchDispatch`("title", value)
    }
    @WXComponentProp(name = "lockControlEnabled")
    open fun componentSetLockControlEnabled(value: Boolean) {
        this.lockControlEnabled = value
        this.`$componentWatchDispatch`("lockControlEnabled", value)
    }
    @WXComponentProp(name = "fullscreenOrientation")
    open fun componentSetFullscreenOrientation(value: String) {
        this.fullscreenOrientation = value
        this.`$componentWatchDispatch`("fullscreenOrientation", value)
    }
    @WXComponentProp(name = "downloadControlEnabled")
    open fun componentSetDownloadControlEnabled(value: Boolean) {
        this.downloadControlEnabled = value
        this.`$componentWatchDispatch`("downloadControlEnabled", value)
    }
    @WXComponentProp(name = "fallbackSource")
    open fun componentSetFallbackSource(value: String) {
        this.fallbackSource = value
        this.`$componentWatchDispatch`("fallbackSource", value)
    }
    @WXComponentProp(name = "fallbackFormat")
    open fun componentSetFallbackFormat(value: String) {
        this.fallbackFormat = value
        this.`$componentWatchDispatch`("fallbackFormat", value)
    }
    @WXComponentProp(name = "initialTime")
    open fun componentSetInitialTime(value: Number) {
        this.initialTime = value
        this.`$componentWatchDispatch`("initialTime", value)
    }
    /**
     * Only the field changes here; NVLoaded reads it once, and runtime changes go through the
     * setFullscreenDirection method instead.
     */
    @WXComponentProp(name = "direction")
    open fun componentSetDirection(value: Number) {
        this.direction = value
        this.`$componentWatchDispatch`("direction", value)
    }
    /**
     * No watcher matches this dispatch, so the new value matters only if it arrives before
     * NVLoaded's timer fires.
     */
    @WXComponentProp(name = "live")
    open fun componentSetLive(value: Boolean) {
        this.live = value
        this.`$componentWatchDispatch`("live", value)
    }
    @WXComponentProp(name = "minCache")
    open fun componentSetMinCache(value: Number) {
        this.minCache = value
        this.`$componentWatchDispatch`("minCache", value)
    }
    @WXComponentProp(name = "maxCache")
    open fun componentSetMaxCache(value: Number) {
        this.maxCache = value
        this.`$componentWatchDispatch`("maxCache", value)
    }
    @WXComponentProp(name = "maxLiveOffset")
    open fun componentSetMaxLiveOffset(value: Number) {
        this.maxLiveOffset = value
        this.`$componentWatchDispatch`("maxLiveOffset", value)
    }
    @WXComponentProp(name = "liveCatchupThreshold")
    open fun componentSetLiveCatchupThreshold(value: Number) {
        this.liveCatchupThreshold = value
        this.`$componentWatchDispatch`("liveCatchupThreshold", value)
    }
    @WXComponentProp(name = "liveStableRecovery")
    open fun componentSetLiveStableRecovery(value: Number) {
        this.liveStableRecovery = value
        this.`$componentWatchDispatch`("liveStableRecovery", value)
    }
    /**
     * Unlike the live and cache props, this one is watched and reaches the view immediately
     * through setMaxBitrate.
     */
    @WXComponentProp(name = "maxBitrate")
    open fun componentSetMaxBitrate(value: Number) {
        this.maxBitrate = value
        this.`$componentWatchDispatch`("maxBitrate", value)
    }
}
