/*
 * Wraps AlexSvgaNativeView as a uni-app UTS component that plays SVGA animations. Host props
 * arrive through the componentSet* setters, which store the field and dispatch to the watchers
 * registered in $init. Those watchers forward changes to the native view, but only once
 * nativeReady is set. NVLoaded installs the native event callback and, after a 30 ms delay, pushes
 * the initial settings and loads the source; a source requested earlier waits in pendingSrc.
 * Native events are turned into emitted events by handleNativeEvent, and disposeNative marks the
 * component as unloading so late callbacks are dropped.
 */
package uts.sdk.modules.alexSvga

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.setTimeout
import io.dcloud.uts.component.UTSComponent

open class AlexSvgaComponent : UTSComponent<AlexSvgaNativeView> {
	constructor(instance: UniSDKInstance?, parent: AbsVContainer<*>?, componentData: AbsComponentData<*>?) : super(instance, parent, componentData);

	public var src: String = "";
	public var autoPlay: Boolean = true;
	public var loops: Number = 0;
	public var clearsAfterStop: Boolean = true;
	public var fillMode: String = "Forward";
	public var isOnChange: Boolean = false;
	/**
	 * Stays false until the delayed setup in NVLoaded has applied the settings; load checks it to
	 * decide whether to defer.
	 */
	private var nativeReady: Boolean = false;
	/**
	 * Set by disposeNative and cleared by NVLoaded; the event callback and the delayed setup both
	 * read it, so work that runs after teardown does nothing.
	 */
	private var unloading: Boolean = false;
	/**
	 * The source as given and as resolved by resolvePath; emitLoadError reports both.
	 */
	private var currentSrc: String = "";
	private var currentResolvedSrc: String = "";
	/**
	 * Holds a source requested before the view was ready; the delayed setup in NVLoaded consumes
	 * it.
	 */
	private var pendingSrc: String = "";

	open override fun NVLoad(): AlexSvgaNativeView {
		val context = this.`$androidContext`;
		if (context == null) {
			throw UTSError("android context is null");
		}
		return AlexSvgaNativeView(context);
	}

	open override fun NVLoaded() {
		this.unloading = false;
		val view = this.`$el`;
		if (view != null) {
			// The unloading flag is read when each event fires, not when the callback is
			// installed, so events arriving after disposal are ignored.
			view.setEventCallback { name: String, frame: Number, percentage: Number ->
				if (!this.unloading) {
					this.handleNativeEvent(name, frame, percentage);
				}
			};
		}
		// Apply the initial configuration and load the source once the native view has settled.
		setTimeout({
			val settledView = this.`$el`;
			if (!this.unloading && settledView != null) {
				settledView.setLoopCount(this.loops.toInt());
				settledView.setClearAfterStop(this.clearsAfterStop);
				settledView.setFillModeName(this.fillMode);
				this.nativeReady = true;
				// A source deferred by load wins over the src prop, because it reflects a later
				// watcher change; otherwise the prop is used.
				val value = if (this.pendingSrc.length > 0) this.pendingSrc else this.src;
				// Cleared before calling load, which now sees nativeReady and loads directly
				// rather than deferring again.
				this.pendingSrc = "";
				if (value.length > 0) {
					this.load(value);
				}
			}
		}, 30);
	}

	open override fun NVBeforeUnload() {
		this.disposeNative();
	}

	open override fun NVUnloaded() {
		this.disposeNative();
	}

	open override fun unmounted() {
		this.disposeNative();
	}

	@JSMethod(uiThread = false)
	public open fun playAnimation() {
		this.`$el`?.nativeStartAnimation(false);
	}

	@JSMethod(uiThread = false)
	public open fun playAnimationReverse() {
		this.`$el`?.nativeStartAnimation(true);
	}

	@JSMethod(uiThread = false)
	public open fun startAnimation() {
		this.playAnimation();
	}

	@JSMethod(uiThread = false)
	public open fun startAnimationReverse() {
		this.playAnimationReverse();
	}

	@JSMethod(uiThread = false)
	public open fun startAnimationWithRange(location: Number, length: Number) {
		this.`$el`?.nativeStartAnimationWithRange(location.toInt(), length.toInt(), false);
	}

	@JSMethod(uiThread = false)
	public open fun startAnimationWithRangeReverse(location: Number, length: Number) {
		this.`$el`?.nativeStartAnimationWithRange(location.toInt(), length.toInt(), true);
	}

	@JSMethod(uiThread = false)
	public open fun pauseAnimation() {
		this.`$el`?.nativePauseAnimation();
	}

	@JSMethod(uiThread = false)
	public open fun stopAnimation() {
		// Uses the current clearsAfterStop prop; stopAnimationWithClear lets the caller override
		// it.
		this.`$el`?.nativeStopAnimation(this.clearsAfterStop);
	}

	@JSMethod(uiThread = false)
	public open fun stopAnimationWithClear(clearValue: Boolean) {
		this.`$el`?.nativeStopAnimation(clearValue);
	}

	@JSMethod(uiThread = false)
	public open fun stepToFrame(frame: Number, andPlay: Boolean) {
		this.`$el`?.nativeStepToFrame(frame.toInt(), andPlay);
	}

	@JSMethod(uiThread = false)
	public open fun stepToFrameOnly(frame: Number) {
		this.`$el`?.nativeStepToFrame(frame.toInt(), false);
	}

	@JSMethod(uiThread = false)
	public open fun stepToPercentage(percentage: Number, andPlay: Boolean) {
		this.`$el`?.nativeStepToPercentage(this.normalizePercentage(percentage).toDouble(), andPlay);
	}

	@JSMethod(uiThread = false)
	public open fun stepToPercentageOnly(percentage: Number) {
		this.`$el`?.nativeStepToPercentage(this.normalizePercentage(percentage).toDouble(), false);
	}

	/**
	 * Values above 1 are treated as percents and divided by 100, then the result is clamped to
	 * 0..1. For example, 50 gives 0.5, 150 gives 1.5 and then 1, -3 gives 0, and 0.4 and 1 pass
	 * unchanged.
	 */
	public open fun normalizePercentage(percentage: Number): Number {
		var value = percentage;
		if (value > 1) {
			value = value / 100;
		}
		if (value < 0) {
			return 0;
		}
		if (value > 1) {
			return 1;
		}
		return value;
	}

	@JSMethod(uiThread = false)
	public open fun clear() {
		this.`$el`?.nativeClear();
	}

	@JSMethod(uiThread = false)
	public open fun setContentMode(mode: String) {
		this.`$el`?.setContentModeName(mode);
	}

	@JSMethod(uiThread = false)
	public open fun setImage(imagePath: String, key: String) {
		// An empty path or key is ignored, so nothing reaches the native view.
		if (imagePath.length == 0 || key.length == 0) {
			return;
		}
		this.`$el`?.setDynamicImagePath(this.resolvePath(imagePath), key);
	}

	@JSMethod(uiThread = false)
	public open fun setText(text: String, key: String) {
		if (key.length == 0) {
			return;
		}
		this.`$el`?.setDynamicTextValue(text, key);
	}

	@JSMethod(uiThread = false)
	public open fun setTextWithStyle(text: String, key: String, color: String, fontSize: Number, fontWeight: String, shadowColor: String, shadowRadius: Number, shadowDx: Number, shadowDy: Number) {
		if (key.length == 0) {
			return;
		}
		this.`$el`?.setDynamicStyledTextValue(text, key, color, fontSize.toDouble(), fontWeight, shadowColor, shadowRadius.toDouble(), shadowDx.toDouble(), shadowDy.toDouble());
	}

	@JSMethod(uiThread = false)
	public open fun clearDynamicObjects() {
		this.`$el`?.nativeClearDynamicObjects();
	}

	@JSMethod(uiThread = false)
	public open fun play() {
		this.playAnimation();
	}

	@JSMethod(uiThread = false)
	public open fun playReverse() {
		this.playAnimationReverse();
	}

	@JSMethod(uiThread = false)
	public open fun start() {
		this.playAnimation();
	}

	@JSMethod(uiThread = false)
	public open fun startReverse() {
		this.playAnimationReverse();
	}

	@JSMethod(uiThread = false)
	public open fun pause() {
		this.pauseAnimation();
	}

	@JSMethod(uiThread = false)
	public open fun stop() {
		this.stopAnimation();
	}

	public open fun resolvePath(path: String): String {
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://") || path.startsWith("content://") || path.startsWith("/android_asset/")) {
			return path;
		}
		if (path.startsWith("/")) {
			return "file://" + path;
		}
		return UTSAndroid.getResourcePath(path);
	}

	public open fun load(path: String) {
		if (path.length == 0) {
			return;
		}
		// Before the native view is ready, only the latest request is kept; NVLoaded loads it
		// later.
		if (!this.nativeReady) {
			this.pendingSrc = path;
			return;
		}
		val resolvedSrc: String = this.resolvePath(path);
		// Both values are recorded before loading, so an error event from this load can report
		// them.
		this.currentSrc = path;
		this.currentResolvedSrc = resolvedSrc;
		this.`$el`?.loadSvga(resolvedSrc, this.autoPlay);
	}

	public open fun emitLoadError() {
		val detail = Map<String, Any?>();
		detail.set("src", this.currentSrc);
		detail.set("resolvedSrc", this.currentResolvedSrc);
		this.`$emit`("error", detail);
	}

	/**
	 * Unknown event names fall through and emit nothing. A change event emits both frame and
	 * percentage with the same detail map, and only while isOnChange is true.
	 */
	public open fun handleNativeEvent(name: String, frame: Number, percentage: Number) {
		when (name) {
			"loaded", "repeat", "finished", "pause" -> {
				this.`$emit`(name);
				return;
			}
			"change" -> {
				if (this.isOnChange) {
					val detail = Map<String, Any?>();
					detail.set("frame", frame);
					detail.set("percentage", percentage);
					this.`$emit`("frame", detail);
					this.`$emit`("percentage", detail);
				}
				return;
			}
			"error" -> {
				this.emitLoadError();
				return;
			}
		}
	}

	public open fun disposeNative() {
		// Marks the component as unloading first so queued callbacks bail out, and clears
		// nativeReady so later loads are deferred. The method can run more than once, from both
		// unload hooks and unmounted.
		this.unloading = true;
		this.nativeReady = false;
		this.pendingSrc = "";
		this.`$el`?.dispose();
	}

	open override fun `$init`() {
		this.`$watch`<String>("src", { value: String, oldValue: String ->
			if (value != oldValue && value.length != 0) {
				this.load(value);
			}
		});
		this.`$watch`<Number>("loops", { value: Number, oldValue: Number ->
			if (this.nativeReady && value != oldValue) {
				this.`$el`?.setLoopCount(value.toInt());
			}
		});
		this.`$watch`<Boolean>("clearsAfterStop", { value: Boolean, oldValue: Boolean ->
			if (this.nativeReady && value != oldValue) {
				this.`$el`?.setClearAfterStop(value);
			}
		});
		this.`$watch`<String>("fillMode", { value: String, oldValue: String ->
			if (this.nativeReady && value != oldValue) {
				this.`$el`?.setFillModeName(value);
			}
		});
	}

	/**
	 * Each setter stores the value before dispatching, so watchers and the delayed setup both see
	 * the new value.
	 */
	@WXComponentProp(name = "src")
	open fun componentSetSrc(value: String) {
		this.src = value;
		this.`$componentWatchDispatch`("src", value);
	}

	@WXComponentProp(name = "autoPlay")
	open fun componentSetAutoPlay(value: Boolean) {
		this.autoPlay = value;
		this.`$componentWatchDispatch`("autoPlay", value);
	}

	@WXComponentProp(name = "loops")
	open fun componentSetLoops(value: Number) {
		this.loops = value;
		this.`$componentWatchDispatch`("loops", value);
	}

	@WXComponentProp(name = "clearsAfterStop")
	open fun componentSetClearsAfterStop(value: Boolean) {
		this.clearsAfterStop = value;
		this.`$componentWatchDispatch`("clearsAfterStop", value);
	}

	@WXComponentProp(name = "fillMode")
	open fun componentSetFillMode(value: String) {
		this.fillMode = value;
		this.`$componentWatchDispatch`("fillMode", value);
	}

	@WXComponentProp(name = "isOnChange")
	open fun componentSetIsOnChange(value: Boolean) {
		this.isOnChange = value;
		this.`$componentWatchDispatch`("isOnChange", value);
	}
}
