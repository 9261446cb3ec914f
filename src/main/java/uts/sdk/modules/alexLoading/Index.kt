/*
 * Shows and hides one full-screen loading overlay. showLoading and hideLoading queue work on the
 * main dispatcher that dismisses the current FullScreenDialogFragment and, to show, builds a new
 * one from the options. The view helpers fill missing options from defaultConfig, read colours,
 * load an optional Lottie animation and lay out the mask, the content box, the animation and the
 * texts. The JS entry points copy a JSON options object field by field into XLOADINGS_TYPE before
 * passing it on.
 */
package uts.sdk.modules.alexLoading

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.plus
import io.dcloud.uts.times

import uts.sdk.modules.alexToast.hexToRgb
import uts.sdk.modules.alexToast.dp2px

/**
 * Holds at most one loading dialog. It is read and written only inside main-dispatcher blocks or
 * dialog callbacks.
 */
private var dialogModal: FullScreenDialogFragment? = null;
/**
 * The values configCover falls back on for every option left null.
 */
val defaultConfig: XLOADINGS_TYPE_PRIVATE = XLOADINGS_TYPE_PRIVATE("", "rgb(5,121,255)", "rgba(255,255,255,1)", "rgba(0,0,0,0.3)", 36, "F449", 80, "", "", "", 14, "rgb(5,121,255)", "", 12, "rgb(140,140,140)", 120)
/**
 * Id that _createToastView gives each mask view.
 */
var maskDomId: Number = 589

/**
 * Replaces the held dialog without dismissing the old one.
 */
fun setDialogModal(dialog: FullScreenDialogFragment?) {
    dialogModal = dialog
}

/**
 * Each null option takes its default from defaultConfig.
 */
fun configCover(opts: XLOADINGS_TYPE): XLOADINGS_TYPE_PRIVATE {
    // Options with only a title set keep that title and take every colour, size and the icon code
    // from the defaults.
    return XLOADINGS_TYPE_PRIVATE(
        type = opts.type ?: defaultConfig.type,
        iconColor = opts.iconColor ?: defaultConfig.iconColor,
        contentBgColor = opts.contentBgColor ?: defaultConfig.contentBgColor,
        maskBgColor = opts.maskBgColor ?: defaultConfig.maskBgColor,
        iconSize = opts.iconSize ?: defaultConfig.iconSize,
        iconCode = opts.iconCode ?: defaultConfig.iconCode,
        animationSize = opts.animationSize ?: defaultConfig.animationSize,
        lottieAsset = opts.lottieAsset ?: defaultConfig.lottieAsset,
        lottiePath = opts.lottiePath ?: defaultConfig.lottiePath,
        title = opts.title ?: defaultConfig.title,
        titleSize = opts.titleSize ?: defaultConfig.titleSize,
        titleColor = opts.titleColor ?: defaultConfig.titleColor,
        subtitle = opts.subtitle ?: defaultConfig.subtitle,
        subtitleSize = opts.subtitleSize ?: defaultConfig.subtitleSize,
        subtitleColor = opts.subtitleColor ?: defaultConfig.subtitleColor,
        size = opts.size ?: defaultConfig.size
    )
}

/**
 * Colours are read as alexToast's hexToRgb reads them; anything else goes to Color.parseColor.
 */
fun colorOf(value: String): Int {
    // Text that hexToRgb returns null for goes to Color.parseColor, which throws on text it cannot
    // read.
    val rgb = hexToRgb(value)
    if (rgb == null) {
        return Color.parseColor(value)
    }
    // rgb.a is scaled by 255 and truncated: 0.3 gives 76.
    return Color.argb((rgb.a * 255).toInt(), rgb.r.toInt(), rgb.g.toInt(), rgb.b.toInt())
}

/**
 * The Lottie animation from lottieAsset (in the app's assets) or lottiePath (a file), or null when
 * neither is given or it can't be read.
 */
fun loadLottie(context: Context, config: XLOADINGS_TYPE_PRIVATE): LottieComposition? {
    try {
        // The asset wins when both are set.
        if (config.lottieAsset != "") {
            return LottieCompositionFactory.fromAssetSync(context, config.lottieAsset).value
        }
        if (config.lottiePath != "") {
            val path = config.lottiePath.removePrefix("file://")
            return LottieCompositionFactory.fromJsonInputStreamSync(java.io.FileInputStream(path), path).value
        }
    } catch (e: Throwable) {
    }
    // Read errors are swallowed, so a bad Lottie source leaves _createToastView to use the icon
    // instead.
    return null
}

fun textView(context: Context, text: String, size: Number, color: String): TextView {
    val view = TextView(context)
    view.setText(text)
    // The size is in sp, TextView's default unit.
    view.setTextSize(size.toFloat())
    view.setTextColor(colorOf(color))
    view.setGravity(Gravity.CENTER)
    return view
}

/**
 * A full-screen mask that takes every touch, with a content box holding the animation (Lottie when
 * one is given, else the icon-font glyph turning), the title and the subtitle.
 */
fun _createToastView(context: Context, decorView: ViewGroup, opts: XLOADINGS_TYPE): RelativeLayout {
    val config = configCover(opts)
    val maskDom = RelativeLayout(context)
    // The mask fills its parent.
    maskDom.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    maskDom.setBackgroundColor(colorOf(config.maskBgColor))
    maskDom.setGravity(Gravity.CENTER)
    maskDom.setId(maskDomId.toInt())
    // The mask consumes touches, so nothing beneath can be used while loading shows.
    maskDom.setClickable(true)

    val contentDom = LinearLayout(context)
    val gd = GradientDrawable()
    gd.setColor(colorOf(config.contentBgColor))
    gd.setCornerRadius(dp2px(16).toFloat())
    contentDom.setBackground(gd)
    // The box is at least size dp in each direction and grows with its content.
    contentDom.setMinimumWidth(dp2px(config.size).toInt())
    contentDom.setMinimumHeight(dp2px(config.size).toInt())
    contentDom.setPadding(dp2px(16).toInt(), dp2px(16).toInt(), dp2px(16).toInt(), dp2px(16).toInt())
    contentDom.setGravity(Gravity.CENTER)
    contentDom.setOrientation(LinearLayout.VERTICAL)

    val composition = loadLottie(context, config)
    if (composition != null) {
        val drawable = LottieDrawable()
        drawable.setComposition(composition)
        // The animation loops without end.
        drawable.setRepeatCount(LottieDrawable.INFINITE)
        val animationDom = ImageView(context)
        val animationSize = dp2px(config.animationSize).toInt()
        animationDom.setLayoutParams(LinearLayout.LayoutParams(animationSize, animationSize))
        animationDom.setImageDrawable(drawable)
        contentDom.addView(animationDom)
        drawable.playAnimation()
    } else if (config.iconCode != "") {
        val iconDom = TextView(context)
        iconDom.setTypeface(Typeface.createFromAsset(context.assets, "remixicon.ttf"))
        iconDom.setTextColor(colorOf(config.iconColor))
        iconDom.setTextSize(config.iconSize.toFloat())
        iconDom.setGravity(Gravity.CENTER)
        // iconCode is read as a hexadecimal code point; text that is not hex throws
        // NumberFormatException.
        iconDom.setText(String(Character.toChars(Integer.parseInt(config.iconCode, 16))))
        contentDom.addView(iconDom)
        // Turns about its own centre once a second, at constant speed, without end.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.setDuration(1000)
        rotate.setRepeatCount(Animation.INFINITE)
        rotate.setInterpolator(LinearInterpolator())
        iconDom.startAnimation(rotate)
    }

    // An empty title or subtitle adds no view.
    if (config.title != "") {
        contentDom.addView(textView(context, config.title, config.titleSize, config.titleColor))
    }
    if (config.subtitle != "") {
        contentDom.addView(textView(context, config.subtitle, config.subtitleSize, config.subtitleColor))
    }

    maskDom.addView(contentDom)
    // The mask is attached to decorView here as well as returned.
    decorView.addView(maskDom)
    return maskDom
}

fun showLoading(opts: XLOADINGS_TYPE?) {
    // A loading already showing is replaced by the new one.
    UTSAndroid.getDispatcher("main").async({
        // Dismissing first keeps at most one dialog held; the !! below throws if there is no uni
        // Activity.
        dialogModal?.dismiss()
        dialogModal = FullScreenDialogFragment(UTSAndroid.getUniActivity()!!, opts ?: XLOADINGS_TYPE())
        dialogModal!!.show()
    })
}

fun hideLoading() {
    UTSAndroid.getDispatcher("main").async({
        // Clearing the reference makes a later hide do nothing.
        dialogModal?.dismiss()
        dialogModal = null
    })
}

fun showLoadingByJs(opts: XLOADINGS_TYPEJSONObject?) {
    // Copies each field in the constructor's order; a null opts reaches showLoading as null.
    showLoading(if (opts == null) null else XLOADINGS_TYPE(opts.type, opts.iconColor, opts.contentBgColor, opts.maskBgColor, opts.iconSize, opts.iconCode, opts.animationSize, opts.lottieAsset, opts.lottiePath, opts.title, opts.titleSize, opts.titleColor, opts.subtitle, opts.subtitleSize, opts.subtitleColor, opts.size))
}

fun hideLoadingByJs() {
    hideLoading()
}
