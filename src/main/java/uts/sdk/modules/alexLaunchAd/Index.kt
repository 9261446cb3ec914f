/*
 * Shows, updates and hides a full-screen launch ad. The current dialog, options, skip label and
 * image path live in top-level variables shared with the dialog and the touch listeners. Each
 * public entry posts its work to the main dispatcher, so view changes run on the UI thread.
 * showLaunchAd replaces any existing dialog, and the dialog's onCreate builds the mask, image and
 * skip label here. The ByJs functions adapt JS option objects to the native options.
 */
package uts.sdk.modules.alexLaunchAd

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.indexOf
import io.dcloud.uts.times

import java.net.URL

var currentOptions: X_LAUNCH_AD_OPTIONS? = null
var dialogModal: FullScreenLaunchAdDialog? = null
var maskDomId: Number = 95001
var skipTextView: TextView? = null
var currentImagePath: String = ""

fun dp2px(n: Number): Number {
	// Multiplies by screen density, so 78 dp at density 3.0 gives 234 px; callers truncate the
	// result with toInt.
	return UTSAndroid.getAppContext()!!.getResources().getDisplayMetrics().density * n
}

fun parseColorSafe(
	value: String,
	fallback: String
): Int {
	// An unparseable value such as "blue-ish" yields the fallback, which here is always black.
	return try {
		Color.parseColor(value)
	} catch (_: Throwable) {
		Color.parseColor(fallback)
	}
}

fun normalizeImagePath(path: String): String {
	if (path == "") return ""
	// file:// or content://
	if (path.indexOf("file://") == 0 || path.indexOf("content://") == 0) return path
	// http(s)
	if (path.indexOf("http://") == 0 || path.indexOf("https://") == 0) return path
	// 绝对路径
	if (path.indexOf("/") == 0) return "file://" + path
	return path
}

fun makeEvent(reason: String): X_LAUNCH_AD_EVENT {
	return X_LAUNCH_AD_EVENT(reason, currentImagePath)
}

fun emitLaunchAdEvent(reason: String) {
	val options = currentOptions
	val event = makeEvent(reason)
	// A skip fires onSkip and then onClose with the same event; any other reason fires onClose
	// alone.
	if (reason == "skip" && options != null && options.onSkip != null) {
		options.onSkip!!(event)
	}
	if (options != null && options.onClose != null) {
		options.onClose!!(event)
	}
}

fun createLaunchAdView(
	context: Context,
	decorView: ViewGroup,
	opts: X_LAUNCH_AD_OPTIONS?
): FrameLayout {
	var bgColor = "#000000"
	if (opts != null) {
		bgColor = opts.backgroundColor ?: "#000000"
	}
	val parsedColor = parseColorSafe(bgColor, "#000000")
	var currentImgPath = ""
	if (opts != null) {
		currentImgPath = opts.imagePath ?: ""
	}
	val imgPath = normalizeImagePath(currentImgPath)
	// The path is stored before the image loads, so events report the normalized path even when
	// loading fails.
	currentImagePath = imgPath

	// 全屏容器
	val mask = FrameLayout(context)
	mask.setId(maskDomId.toInt())
	mask.setLayoutParams(FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT
	))
	mask.setBackgroundColor(parsedColor)
	mask.setClickable(true)
	// The root listener consumes every touch, so nothing under the ad receives taps; only the skip
	// label, with its own listener, reacts.
	mask.setOnTouchListener(RootTouchListener())

	// 图片
	val img = ImageView(context)
	img.setLayoutParams(FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT
	))
	img.setScaleType(ImageView.ScaleType.CENTER_CROP)
	// Image load errors are swallowed, and the background color shows instead. The URI loader
	// reads files and content only, so an http(s) image is fetched on the io dispatcher first.
	if (imgPath.indexOf("http://") == 0 || imgPath.indexOf("https://") == 0) {
		UTSAndroid.getDispatcher("io").async({
			try {
				val bitmap = URL(imgPath).openStream().use { BitmapFactory.decodeStream(it) }
				// The decoded bitmap is handed to the main dispatcher because views are updated on
				// the UI thread.
				UTSAndroid.getDispatcher("main").async({ img.setImageBitmap(bitmap) })
			} catch (_: Throwable) {
				// Ignore
			}
		})
	} else if (imgPath != "") {
		try {
			img.setImageURI(Uri.parse(imgPath))
		} catch (_: Throwable) {
			// Ignore
		}
	}
	mask.addView(img)

	// 跳过文字
	var skipText = "跳过"
	if (opts != null) {
		skipText = opts.skipText ?: "跳过"
	}
	val skip = TextView(context)
	val lp = FrameLayout.LayoutParams(dp2px(78).toInt(), dp2px(32).toInt())
	lp.gravity = Gravity.RIGHT or Gravity.TOP
	lp.topMargin = dp2px(48).toInt()
	lp.rightMargin = dp2px(16).toInt()
	skip.setLayoutParams(lp)
	skip.setText(skipText)
	skip.setTextColor(Color.WHITE)
	skip.setTextSize(13f)
	skip.setGravity(Gravity.CENTER)
	skip.setIncludeFontPadding(false)
	val bg = GradientDrawable()
	bg.setColor(Color.argb(120, 0, 0, 0))
	bg.setCornerRadius(dp2px(16).toFloat())
	skip.setBackground(bg)
	skip.setOnTouchListener(SkipTouchListener())
	mask.addView(skip)
	skipTextView = skip
	decorView.addView(mask)
	mask.bringToFront()
	return mask
}

fun showLaunchAd(opts: X_LAUNCH_AD_OPTIONS?) {
	val main = UTSAndroid.getDispatcher("main")
	main.async({
		// 如果已经存在，直接先删除
		try {
			// Dismissing the old dialog runs its dismiss override, which clears dialogModal before
			// the new dialog is assigned.
			if (dialogModal != null) dialogModal!!.dismiss()
		} catch (_: Throwable) {
			// Ignore
		}
		currentOptions = opts
		// show
		dialogModal = FullScreenLaunchAdDialog(UTSAndroid.getUniActivity()!!, opts)
		dialogModal!!.show()
	})
}

fun updateLaunchAd(opts: X_LAUNCH_AD_UPDATE_OPTIONS?) {
	val main = UTSAndroid.getDispatcher("main")
	main.async({
		// This does nothing when no ad has been shown since the last hide, or when skipText is
		// null.
		if (opts == null || skipTextView == null) {
			return@async
		}
		if (opts.skipText != null) {
			skipTextView!!.setText(opts.skipText!!)
		}
	})
}

fun hideLaunchAd() {
	val main = UTSAndroid.getDispatcher("main")
	main.async({
		// 移除组件
		try {
			if (dialogModal != null) dialogModal!!.dismiss()
		} catch (_: Throwable) {
			// Ignore
		}
		// hideLaunchAd itself fires no callback; resetting all shared state here lets a later show
		// start clean.
		dialogModal = null
		currentOptions = null
		skipTextView = null
		currentImagePath = ""
	})
}

// ---------- JS UTS 导出 ----------
fun showLaunchAdByJs(opts: X_LAUNCH_AD_OPTIONSJSONObject?) {
	val nativeOptions: X_LAUNCH_AD_OPTIONS?
	nativeOptions = if (opts == null) null else X_LAUNCH_AD_OPTIONS(opts!!.imagePath, opts!!.skipText, opts!!.backgroundColor, { event ->
		if (opts!!.onSkip != null) {
			opts!!.onSkip!!(event)
		}
	}, { event ->
		if (opts!!.onClose != null) {
			opts!!.onClose!!(event)
		}
	})
	showLaunchAd(nativeOptions)
}

fun updateLaunchAdByJs(opts: X_LAUNCH_AD_UPDATE_OPTIONSJSONObject?) {
	updateLaunchAd(
		if (opts == null) null else X_LAUNCH_AD_UPDATE_OPTIONS(opts!!.skipText)
	)
}

fun hideLaunchAdByJs() {
	hideLaunchAd()
}
