/*
 * Exposes a native face-capture camera view as a uni-app component. Each prop setter stores its
 * value in a field and dispatches it to the watcher registered in $init, which forwards the change
 * to the view. The stored field values are pushed to the view in one batch 60 ms after it loads.
 * Native events flow back through onNativeEvent as component events. Camera methods and the
 * teardown hooks forward to the view and do nothing while it is absent.
 */
package uts.sdk.modules.alexFaceCapture

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts._uO
import io.dcloud.uts.setTimeout
import io.dcloud.uts.component.UTSComponent

open class AlexFaceCaptureComponent(
	instance: UniSDKInstance,
	parent: AbsVContainer<*>,
	componentData: AbsComponentData<*>
) : UTSComponent<AlexFaceCaptureNativeView>(instance, parent, componentData) {

	open var position: String = "front"

	open var zoom: Number = 1

	open var torch: Boolean = false

	open var photoQuality: Number = 90

	open var mirror: Boolean = true

	open var base64: Boolean = false

	open var detect: Boolean = true

	open var autoStart: Boolean = false

	private var inited: Boolean = false

	override fun NVLoad(): AlexFaceCaptureNativeView {
		val view = AlexFaceCaptureNativeView(this.`$androidContext`!!)

		view.setEventCallback({ event: String, payload: String ->
			this.onNativeEvent(event, payload)
		})
		return view
	}

	override fun NVLoaded() {
		// Props set before the view exists are applied here after the delay; autoStart has no
		// watcher, so it is read only at this point, and changing it later neither starts nor
		// stops the camera.
		setTimeout(fun(){
			this.`$el`?.setPosition(this.position)
			this.`$el`?.setZoom(this.zoom)
			this.`$el`?.setTorch(this.torch)
			this.`$el`?.setPhotoQuality(this.photoQuality)
			this.`$el`?.setMirror(this.mirror)
			this.`$el`?.setBase64Enabled(this.base64)
			this.`$el`?.setDetectEnabled(this.detect)
			inited = true
			if (this.autoStart) {
				this.`$el`?.start()
			}
		}, 60)
	}

	override fun NVBeforeUnload() {
		// releaseCamera is called from NVBeforeUnload, NVUnloaded and unmounted, so one teardown
		// can reach it more than once.
		this.`$el`?.releaseCamera()
	}

	override fun NVUnloaded() {
		this.`$el`?.releaseCamera()
	}

	override fun unmounted() {
		this.`$el`?.releaseCamera()
	}

	/**
	 * uiThread = false means the framework does not switch to the UI thread, so these methods
	 * forward on the calling thread; they are no-ops before the view is loaded.
	 */
	@JSMethod(uiThread = false)
	open fun startCamera() {
		this.`$el`?.start()
	}

	@JSMethod(uiThread = false)
	open fun stopCamera() {
		this.`$el`?.stop()
	}

	@JSMethod(uiThread = false)
	open fun switchCamera() {
		this.`$el`?.switchCamera()
	}

	@JSMethod(uiThread = false)
	open fun takePhoto() {
		this.`$el`?.takePhoto()
	}

	@JSMethod(uiThread = false)
	open fun focus(x: Number, y: Number) {
		this.`$el`?.focus(x, y)
	}

	open fun onNativeEvent(event: String, payload: String) {
		// The payload string is not parsed: listeners receive it unchanged under the key raw, so a
		// payload of "{}" arrives as { raw: "{}" }.
		this.`$emit`(event, _uO("raw" to payload))
	}

	override fun `$init`() {
		// Every prop except autoStart has a watcher here. The null-safe call drops values that
		// arrive before the view exists, and the delayed setup then reads them from the fields.
		this.`$watch`("zoom", fun(nValue: Number){
			this.`$el`?.setZoom(nValue)
		})

		this.`$watch`("torch", fun(nValue: Boolean){
			this.`$el`?.setTorch(nValue)
		})

		this.`$watch`("photoQuality", fun(nValue: Number){
			this.`$el`?.setPhotoQuality(nValue)
		})

		this.`$watch`("mirror", fun(nValue: Boolean){
			this.`$el`?.setMirror(nValue)
		})

		this.`$watch`("base64", fun(nValue: Boolean){
			this.`$el`?.setBase64Enabled(nValue)
		})

		this.`$watch`("detect", fun(nValue: Boolean){
			this.`$el`?.setDetectEnabled(nValue)
		})

		this.`$watch`("position", fun(nValue: String){
			this.`$el`?.setPosition(nValue)
		})
	}

	// 自定义组件
	@WXComponentProp(name = "position")
	fun componentSetPosition(value: String) {
		this.position = value
		this.`$componentWatchDispatch`("position", value)
	}

	@WXComponentProp(name = "zoom")
	fun componentSetZoom(value: Number) {
		this.zoom = value
		this.`$componentWatchDispatch`("zoom", value)
	}

	@WXComponentProp(name = "torch")
	fun componentSetTorch(value: Boolean) {
		this.torch = value
		this.`$componentWatchDispatch`("torch", value)
	}

	@WXComponentProp(name = "photoQuality")
	fun componentSetPhotoQuality(value: Number) {
		this.photoQuality = value
		this.`$componentWatchDispatch`("photoQuality", value)
	}

	@WXComponentProp(name = "mirror")
	fun componentSetMirror(value: Boolean) {
		this.mirror = value
		this.`$componentWatchDispatch`("mirror", value)
	}

	@WXComponentProp(name = "base64")
	fun componentSetBase64(value: Boolean) {
		this.base64 = value
		this.`$componentWatchDispatch`("base64", value)
	}

	@WXComponentProp(name = "detect")
	fun componentSetDetect(value: Boolean) {
		this.detect = value
		this.`$componentWatchDispatch`("detect", value)
	}

	@WXComponentProp(name = "autoStart")
	fun componentSetAutoStart(value: Boolean) {
		this.autoStart = value
		this.`$componentWatchDispatch`("autoStart", value)
	}
}
