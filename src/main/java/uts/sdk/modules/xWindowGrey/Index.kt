/*
 * Greys or restores the current activity's whole window by giving its decor view a hardware layer
 * whose paint carries a colour-matrix filter; the ByJs functions only forward, and no function
 * reads ele.
 */
package uts.sdk.modules.xWindowGrey

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import io.dcloud.uts.UTSAndroid

// Renders the whole window through a desaturated hardware layer
fun setWindowGrey(ele: Any? = null) {
    val mPaint = Paint();
    val cm = ColorMatrix();
    // Saturation 0 reduces every pixel to its luminance.
    cm.setSaturation(0f);
    (UTSAndroid.getUniActivity()!!.window.decorView as ViewGroup).setLayerType(View.LAYER_TYPE_HARDWARE, mPaint.also { it.setColorFilter(ColorMatrixColorFilter(cm)) })
}

fun removeWindowGrey(ele: Any? = null) {
    val mPaint = Paint();
    val cm = ColorMatrix();
    // Saturation 1 is the identity matrix, so colours return unchanged though the hardware layer
    // stays.
    cm.setSaturation(1f);
    (UTSAndroid.getUniActivity()!!.window.decorView as ViewGroup).setLayerType(View.LAYER_TYPE_HARDWARE, mPaint.also { it.setColorFilter(ColorMatrixColorFilter(cm)) })
}

fun setWindowGreyByJs(ele: Any? = null) {
    setWindowGrey(ele)
}

fun removeWindowGreyByJs(ele: Any? = null) {
    removeWindowGrey(ele)
}
