/*
 * Wraps a native camera view as a uni-app component. NVLoad builds the view and sends its events
 * out through onNativeEvent. NVLoaded pushes every prop to the view once, after a short delay.
 * After that, each @WXComponentProp setter stores its value and dispatches it to the watchers that
 * $init registered, and those watchers forward it to the view. Script calls such as takePhoto go
 * straight to $el, and every $el call is null-safe, so calls made while no view is attached do
 * nothing.
 */
package uts.sdk.modules.alexCamera

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts._uO
import io.dcloud.uts.setTimeout
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

open class AlexCameraComponent : UTSComponent<AlexCameraNativeView> {
    private var inited: Boolean = false;
    var position: String = "back";
    var flash: String = "off";
    var zoom: Number = 1;
    var resolution: String = "medium";
    var snapshotInterval: Number = 0;
    var snapshotQuality: Number = 80;
    var photoQuality: Number = 90;
    var base64: Boolean = false;
    var tapFocus: Boolean = true;
    var mirror: Boolean = true;
    var autoStart: Boolean = true;

    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData) {}

    override fun NVLoad(): AlexCameraNativeView {
        // $androidContext is force-unwrapped, so loading throws if the component has no Android
        // context.
        val view = AlexCameraNativeView(`$androidContext`!!);
        // Every event from the view goes to onNativeEvent, which re-emits it to script under the
        // same name.
        view.setEventCallback { event, payload ->
            this.onNativeEvent(event, payload);
        }
        return view
    }

    override fun NVLoaded() {
        // Apply the current props once the native view is attached
        setTimeout(fun(){
            // Runs 60 ms later. The field values at that moment, defaults included, are applied in
            // this order, and start is called only after all settings have been sent.
            `$el`?.setPosition(this.position);
            `$el`?.setResolution(this.resolution);
            `$el`?.setFlash(this.flash);
            `$el`?.setZoom(this.zoom);
            `$el`?.setPhotoQuality(this.photoQuality);
            `$el`?.setSnapshot(this.snapshotInterval, this.snapshotQuality);
            `$el`?.setTapFocus(this.tapFocus);
            `$el`?.setMirror(this.mirror);
            `$el`?.setBase64Enabled(this.base64);
            this.inited = true;
            // autoStart is read only here, so changing it after this push has no effect on
            // starting.
            if (this.autoStart) {
                `$el`?.start();
            }
        }, 60);
    }

    /**
     * releaseCamera is also called from NVUnloaded and unmounted, so one teardown can reach it
     * more than once.
     */
    override fun NVBeforeUnload() {
        `$el`?.releaseCamera();
    }

    override fun NVUnloaded() {
        `$el`?.releaseCamera();
    }

    override fun unmounted() {
        `$el`?.releaseCamera();
    }

    /**
     * The script-callable methods are marked uiThread = false, so they are not dispatched to the
     * UI thread; each one only forwards to the view and returns nothing.
     */
    @JSMethod(uiThread = false)
    public fun startCamera(){
        `$el`?.start();
    }

    @JSMethod(uiThread = false)
    public fun stopCamera(){
        `$el`?.stop();
    }

    @JSMethod(uiThread = false)
    public fun switchCamera(){
        `$el`?.switchCamera();
    }

    @JSMethod(uiThread = false)
    public fun takePhoto(){
        `$el`?.takePhoto();
    }

    @JSMethod(uiThread = false)
    public fun startRecord(){
        `$el`?.startRecord();
    }

    @JSMethod(uiThread = false)
    public fun stopRecord(){
        `$el`?.stopRecord();
    }

    @JSMethod(uiThread = false)
    public fun focus(x: Number, y: Number){
        `$el`?.focus(x, y);
    }

    /**
     * Each prop setter stores the value first, so both the watcher and the NVLoaded push see it.
     * It then dispatches the value to any watcher registered for that name.
     */
    @WXComponentProp(name = "position")
    fun componentSetPosition(newPosition: String) {
        position = newPosition;
        `$componentWatchDispatch`("position", newPosition);
    }

    @WXComponentProp(name = "flash")
    fun componentSetFlash(newFlash: String) {
        flash = newFlash;
        `$componentWatchDispatch`("flash", newFlash);
    }

    @WXComponentProp(name = "zoom")
    fun componentSetZoom(newZoom: Number) {
        zoom = newZoom;
        `$componentWatchDispatch`("zoom", newZoom);
    }

    /**
     * position and resolution have no watcher in $init, so values set after the NVLoaded push are
     * stored but not sent to the view.
     */
    @WXComponentProp(name = "resolution")
    fun componentSetResolution(newResolution: String) {
        resolution = newResolution;
        `$componentWatchDispatch`("resolution", newResolution);
    }

    @WXComponentProp(name = "snapshotInterval")
    fun componentSetSnapshotInterval(newSnapshotInterval: Number) {
        snapshotInterval = newSnapshotInterval;
        `$componentWatchDispatch`("snapshotInterval", newSnapshotInterval);
    }

    @WXComponentProp(name = "snapshotQuality")
    fun componentSetSnapshotQuality(newSnapshotQuality: Number) {
        snapshotQuality = newSnapshotQuality;
        `$componentWatchDispatch`("snapshotQuality", newSnapshotQuality);
    }

    @WXComponentProp(name = "photoQuality")
    fun componentSetPhotoQuality(newPhotoQuality: Number) {
        photoQuality = newPhotoQuality;
        `$componentWatchDispatch`("photoQuality", newPhotoQuality);
    }

    @WXComponentProp(name = "base64")
    fun componentSetBase64(newBase64: Boolean) {
        base64 = newBase64;
        `$componentWatchDispatch`("base64", newBase64);
    }

    @WXComponentProp(name = "tapFocus")
    fun componentSetTapFocus(newTapFocus: Boolean) {
        tapFocus = newTapFocus;
        `$componentWatchDispatch`("tapFocus", newTapFocus);
    }

    @WXComponentProp(name = "mirror")
    fun componentSetMirror(newMirror: Boolean) {
        mirror = newMirror;
        `$componentWatchDispatch`("mirror", newMirror);
    }

    @WXComponentProp(name = "autoStart")
    fun componentSetAutoStart(newAutoStart: Boolean) {
        autoStart = newAutoStart;
        `$componentWatchDispatch`("autoStart", newAutoStart);
    }

    /**
     * Logs the event name, then emits it with the payload string under the key raw; an event e
     * with payload p reaches script as e with {raw: p}.
     */
    fun onNativeEvent(event: String, payload: String){
        console.log("[alex-camera] event=" + event);
        `$emit`(event, _uO("raw" to payload));
    }

    /**
     * setSnapshot takes interval and quality together, so each snapshot watcher pairs its new
     * value with the other field's stored one; for example, changing quality to 50 while the
     * interval is 0 sends setSnapshot(0, 50).
     */
    override fun `$init`() {
        this.`$watch`("flash", fun(now: String){
            `$el`?.setFlash(now);
        });
        this.`$watch`("zoom", fun(now: Number){
            `$el`?.setZoom(now);
        });
        this.`$watch`("snapshotInterval", fun(now: Number){
            `$el`?.setSnapshot(now, this.snapshotQuality);
        });
        this.`$watch`("snapshotQuality", fun(now: Number){
            `$el`?.setSnapshot(this.snapshotInterval, now);
        });
        this.`$watch`("photoQuality", fun(now: Number){
            `$el`?.setPhotoQuality(now);
        });
        this.`$watch`("tapFocus", fun(now: Boolean){
            `$el`?.setTapFocus(now);
        });
        this.`$watch`("mirror", fun(now: Boolean){
            `$el`?.setMirror(now);
        });
        this.`$watch`("base64", fun(now: Boolean){
            `$el`?.setBase64Enabled(now);
        });
    }
}
