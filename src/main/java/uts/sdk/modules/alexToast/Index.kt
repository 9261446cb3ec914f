/*
 * Shows and hides a single toast on the main dispatcher. showToast and showToastByJs lead to
 * _showToast_, which cancels the pending timer, dismisses the current dialog and stores a new
 * FullScreenDialogFragment in dialogModal. Its onCreate calls _createToastView, which merges
 * options with defaults via configCover, converts colors via hexToRgb, builds and animates the
 * views, and arms a timer. When the timer fires, it hands __hideToast__ the dialog captured at
 * creation, so a late timer dismisses only its own dialog. dialogModal and tid are module-level
 * state shared by all of these functions.
 */
package uts.sdk.modules.alexToast

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.concat
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.parseFloat
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.setTimeout
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import uts.sdk.modules.alexLoading.RGBA

var dialogModal: FullScreenDialogFragment? = null;
/**
 * configCover falls back to this for each null option; maskBgColor is taken from here regardless
 * of the caller's value.
 */
val defaultConfig:XTOAST_TYPE_PRIVATE = XTOAST_TYPE_PRIVATE("rgb(5,121,255)", "rgba(255,255,255,1)", "rgba(0,0,0,0)", 52, "F449", "", 14, "rgb(5,121,255)", 2000, {}, 130, false)
/**
 * configCover swaps an iconCode matching one of these keys for the mapped code; any other iconCode
 * passes through unchanged.
 */
val defaultStatusIcon:Map<String,String> =  Map(_uA<UTSArray<String>>(_uA("warn", "ECA1"),_uA("error", "EB97"),_uA("success", "EB79"),_uA("info", "F449")))
/**
 * Id of the pending auto-hide timer, or null when none is armed.
 */
var tid:Number? = 0
var maskDomId:Number = 588

/**
 * Accepts "#rgb", "#rrggbb", "#rrggbbaa" or rgb()/rgba() text and returns channels 0..255 with
 * alpha 0..1. It returns null for empty or unrecognised input, and callers then fall back to
 * Color.parseColor.
 */
fun hexToRgb(sColors: String): RGBA? {
    if (sColors == "") {
        return null
    }
    val reg:UTSRegExp = UTSRegExp("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3}|[A-Fa-f0-9]{8})$", "")
    var sColor = sColors.toLowerCase()
    // 十六进制颜色值的正则表达式
    if (sColor != "" && reg.test(sColor)) {
        // A three-digit form doubles each digit: "#0af" becomes "#00aaff".
        if (sColor.length == 4) {
            var i:Number = 1
            var sColorNew = "#"
            while(i < 4){
              sColorNew += sColor.slice(i,i+1).concat(sColor.slice(i,i+1))
              i = i + 1
            }
            sColor = sColorNew
        }
        // 处理六位的颜色值
        val sColorChange = UTSArray<Number>()
        sColorChange.push(parseInt(sColor.substring(1, 3), 16))
        sColorChange.push(parseInt(sColor.substring(3, 5), 16))
        sColorChange.push(parseInt(sColor.substring(5, 7), 16))
        if (sColor.length == 9){
            // The alpha byte is scaled to 0..1: "80" is 128, giving about 0.502.
            sColorChange.push(parseInt(sColor.substring(7, 9), 16) / 255)
        }
        return RGBA(sColorChange[0], sColorChange[1], sColorChange[2], if (sColorChange.length == 4) sColorChange[3] else 1)
    }
    // rgb/rgba 格式的颜色值
    if (UTSRegExp("^(rgb|RGB|rgba|RGBA)", "").test(sColor)) {
        // Strips parentheses and function names, then splits: "rgba(0,0,0,0.5)" gives
        // ["0","0","0","0.5"].
        val rgbParts = sColor.replace(UTSRegExp("(?:\\(|\\)|rgba|rgb|RGB|RGBA)*", "g"), "").split(",")
        val rgbValues = rgbParts.map({ part: String -> parseInt(part) })
        // Fewer than three components yields opaque black rather than null.
        if (rgbValues.length < 3) {
            return RGBA(0, 0, 0, 1)
        }
        if (rgbValues.length == 3) {
            rgbValues.add(1)
        }
        // parseInt would truncate 0.5 to 0, so alpha is reparsed with parseFloat; with three
        // parts, "rgb(5,121,255)" gets the appended 1.
        return RGBA(rgbValues[0], rgbValues[1], rgbValues[2], if (rgbParts.length == 3) rgbValues[3] else parseFloat(rgbParts[3]))
    }
    // 非法的颜色
    return null
}

/**
 * Builds the private config field by field, using each option when set and the default otherwise;
 * maskDisableClik is forced to false.
 */
fun configCover(opts:XTOAST_TYPE):XTOAST_TYPE_PRIVATE {
    val config:XTOAST_TYPE_PRIVATE =   XTOAST_TYPE_PRIVATE(
                iconColor = if (opts.iconColor != null) opts.iconColor!! else defaultConfig!!.iconColor!!,
                contentBgColor = if (opts.contentBgColor != null) opts.contentBgColor!! else defaultConfig!!.contentBgColor!!,
                maskBgColor = defaultConfig!!.maskBgColor,
                iconSize = if (opts.iconSize != null) opts.iconSize!! else defaultConfig!!.iconSize!!,
                iconCode = if (opts.iconCode != null) opts.iconCode!! else defaultConfig!!.iconCode!!,
                title = if (opts.title != null) opts.title!! else defaultConfig!!.title!!,
                titleSize = if (opts.titleSize != null) opts.titleSize!! else defaultConfig!!.titleSize!!,
                titleColor = if (opts.titleColor != null) opts.titleColor!! else defaultConfig!!.titleColor!!,
                duration = if (opts.duration != null) opts.duration!! else defaultConfig!!.duration!!,
                close = if (opts.close != null) opts.close!! else defaultConfig!!.close!!,
                size = if (opts.size != null) opts.size!! else defaultConfig!!.size!!,
                maskDisableClik = false
            )
    if(config.iconCode != "" && defaultStatusIcon.has(config.iconCode)){
        config.iconCode = defaultStatusIcon.get(config.iconCode)!!
    }

    return config
}


/**
 * Returns dp * density. For example, 16 at density 3 gives 48.
 */
fun dp2px(dp: Number): Number {
    val scale:Number = UTSAndroid.getAppContext()!!.getResources().getDisplayMetrics().density
    return scale * dp
}
fun hideToast(){
    // 手动隐藏提示
    UTSAndroid.getDispatcher("main").async({
        dialogModal?.dismiss()
        dialogModal = null
        if (tid != null){
            clearTimeout(tid!!)
            tid = null
        }
    })
}

/**
 * Called from the auto-hide timer with the dialog that was current when the timer was armed.
 */
fun __hideToast__(mainDialog:FullScreenDialogFragment?){
    UTSAndroid.getDispatcher("main").async({
        // Only the current toast's timer is cancelled; a newer toast keeps its own.
        val isCurrent = dialogModal == mainDialog
        if(mainDialog != null){
            mainDialog!!.dismiss()
        }

        if (isCurrent) {
            dialogModal = null
        }

        if (isCurrent && tid != null){
            clearTimeout(tid!!)
            tid = null
        }

    }) 
}


/**
 * Builds the mask and content views, attaches them to decorView and returns the mask. Unless
 * duration is 0, it also arms the auto-hide timer.
 */
fun _createToastView(context:Context,decorView:ViewGroup,opts:XTOAST_TYPE?):RelativeLayout{
    // Without options the title is empty, so only the default icon shows.
    val configOpts = opts ?: XTOAST_TYPE(title = "")
    val config:XTOAST_TYPE_PRIVATE =   configCover(configOpts!!) 
    val maskBgColorRgb:RGBA? = hexToRgb(config.maskBgColor!!)
    val iconColorRgb:RGBA? = hexToRgb(config.iconColor!!)
    val contentBgColorRgb:RGBA? = hexToRgb(config.contentBgColor!!)
    val titleColorRgb:RGBA? = hexToRgb(config.titleColor!!)
    var maskBgColor: Int
    if(maskBgColorRgb != null){
        // Alpha 0..1 is scaled to 0..255 and truncated: 0.5 gives 127.
        maskBgColor = Color.argb((maskBgColorRgb.a * 255).toInt(),maskBgColorRgb.r.toInt(),maskBgColorRgb.g.toInt(),maskBgColorRgb.b.toInt())
    } else {
        // Strings hexToRgb rejects go to Color.parseColor, which throws IllegalArgumentException
        // for an unknown color.
        maskBgColor = Color.parseColor(config.maskBgColor)
    }

    var iconColor: Int
    if(iconColorRgb != null){
        iconColor = Color.argb(((iconColorRgb).a * 255).toInt(),iconColorRgb.r.toInt(),iconColorRgb.g.toInt(),iconColorRgb.b.toInt())
    } else {
        iconColor = Color.parseColor(config.iconColor)
    }

    var contentBgColor: Int
    if(contentBgColorRgb != null){
        contentBgColor = Color.argb((contentBgColorRgb!!.a * 255).toInt(),contentBgColorRgb.r.toInt(),contentBgColorRgb.g.toInt(),contentBgColorRgb.b.toInt())
    } else {
        contentBgColor = Color.parseColor(config.contentBgColor)
    }

    var titleColor: Int
    if(titleColorRgb != null){
        titleColor = Color.argb((titleColorRgb!!.a * 255).toInt(),titleColorRgb.r.toInt(),titleColorRgb.g.toInt(),titleColorRgb.b.toInt())
    } else {
        titleColor = Color.parseColor(config.titleColor)
    }
    // 遮罩层不拦截触摸事件
    class MaskDomTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return false
        }
    }
    val maskDom: RelativeLayout = RelativeLayout(context!!)
    // Returning false leaves every touch unconsumed.
    maskDom.setOnTouchListener(MaskDomTouchListener())
    maskDom.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    maskDom.setBackgroundColor(maskBgColor)
    maskDom.setGravity(Gravity.CENTER)
    maskDom.setId(maskDomId.toInt())
    var contentDom: MaxWidthLinearLayout = MaxWidthLinearLayout(context!!)

    var gd = GradientDrawable()//创建drawable
    gd.setColor(contentBgColor);
    gd.setCornerRadius(dp2px(16).toFloat())
    contentDom.setBackground(gd)
    // The scaled size serves as both minimum width and minimum height, keeping an icon-only toast
    // at least square.
    val realIconSize = dp2px(config.size!!).toInt()
    val layoutParams =  android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Max width is the smaller of screen width minus 80dp and 320dp: a 1080 px screen at density 3
    // gives min(840, 960) = 840.
    contentDom.setMaximumWidth(io.dcloud.uts.Math.min(UTSAndroid.getAppContext()!!.getResources().getDisplayMetrics().widthPixels - dp2px(80), dp2px(320)).toInt())
    contentDom.setMinimumHeight(realIconSize)
    contentDom.setMinimumWidth(realIconSize)
    contentDom.setLayoutParams(layoutParams)
    // Without an icon, the minimum height is the title size plus 32 scaled: (14 + 32) * 3 = 138 at
    // density 3.
    if(config.iconCode != "") {
        contentDom.setMinimumHeight(realIconSize)
    }else{
        contentDom.setMinimumHeight(dp2px(config.titleSize!! + 16 * 2).toInt())
    }
    contentDom.setPadding(dp2px(16).toInt(),dp2px(16).toInt(),dp2px(16).toInt(),dp2px(16).toInt())
    contentDom.setGravity(Gravity.CENTER)
    contentDom.setOrientation(LinearLayout.VERTICAL)
    var statusIcon: TextView? = TextView(context!!)
    statusIcon?.setTextColor(iconColor)
    val iconFont =
        Typeface.createFromAsset(
            context.assets,
            "remixicon.ttf"
        );
    statusIcon?.setTypeface(iconFont);
    statusIcon?.setGravity(Gravity.CENTER)
    statusIcon?.setTextSize(config.iconSize!!.toFloat())
    if (!TextUtils.isEmpty(config.iconCode!!) && config.iconCode != "") {
        // iconCode is read as a hex code point and turned into one or two chars; a non-hex code
        // makes Integer.parseInt throw NumberFormatException.
        val txt = String(Character.toChars(Integer.parseInt(config.iconCode!!, 16)))
        statusIcon?.setText(txt)
        contentDom.addView(statusIcon)
    }

    if(config.title != ""){
        var titleDom: TextView? = TextView(context!!)
        titleDom?.setText(config.title)
        titleDom?.setTextSize(config.titleSize!!.toFloat())
        titleDom?.setTextColor(titleColor)
        titleDom?.setGravity(Gravity.CENTER)
        contentDom.addView(titleDom)
    }

    maskDom.addView(contentDom)
    decorView.addView(maskDom)
    // The mask starts invisible, and both it and the content then fade and scale in over 300 ms.
    maskDom.setAlpha(0f)
    // 内容区进入动画
    try {
      contentDom.setAlpha(0f);
      contentDom.setScaleX(0f);
      contentDom.setScaleY(0f);
      val maskAnimator = maskDom!!.animate();
      maskAnimator.alpha(1f)
      .setDuration(300)
      .setInterpolator(AccelerateDecelerateInterpolator())
      .start();
      val contentAnimator = contentDom!!.animate();
      contentAnimator.alpha(1f)
      .scaleX(1f)
      .scaleY(1f)
      .setDuration(300)
      .setInterpolator(AccelerateDecelerateInterpolator())
      .start();
    } catch (err:Throwable) {
    }
    // A duration of 0 arms no timer, so the toast stays until hideToast or the next showToast.
    if(config.duration == 0){
        return maskDom
    }
    // 主ui线程才能操作dialogModal的dismiss
    val mainDialog = dialogModal
    // 300 ms is added for the entry animation: the default 2000 gives 2300 ms on screen.
    tid = setTimeout({
        tid = null
        __hideToast__(mainDialog)
    }, (config.duration!! + 300).toInt())
    return maskDom
}

/**
 * Clears the old timer and dismisses the previous dialog first; that dismiss fires its close
 * callback if it was showing.
 */
fun _showToast_(opts:XTOAST_TYPE?){
     UTSAndroid.getDispatcher("main").async({
        if (tid != null){
            clearTimeout(tid!!)
            tid = null
        }
        if (dialogModal != null) {
            dialogModal!!.dismiss()
        }
        val currentJavaContext = UTSAndroid.getUniActivity()!!
        // Assigned before show(), because show() runs onCreate, which reads dialogModal to capture
        // the dialog for its timer.
        dialogModal = FullScreenDialogFragment(currentJavaContext,opts);
        dialogModal!!.show()
     })
}


fun showToast(opts:XTOAST_TYPE?) {
    _showToast_(opts)
}

fun hideToastByJs(){
    hideToast()
}

/**
 * Copies the JSON fields positionally into XTOAST_TYPE; null input passes null, so every default
 * applies.
 */
fun showToastByJs(opts:XTOAST_TYPEJSONObject?){
    var args:XTOAST_TYPE? = null
    
    if(opts != null){
        args = XTOAST_TYPE(
             opts!!.iconColor,
             opts!!.contentBgColor,
             opts!!.maskBgColor, 
             opts!!.iconSize,
             opts!!.iconCode,
             opts!!.title,
             opts!!.titleSize,
             opts!!.titleColor,
             opts!!.duration,
            {
                // The JS callback is looked up when close runs, and skipped if absent.
                val f: UTSCallback? = opts!!.close
                if (f != null) f.invoke()
            },
            opts!!.size,
            opts!!.maskDisableClik,
        )
    }
    
    showToast(args)
}
