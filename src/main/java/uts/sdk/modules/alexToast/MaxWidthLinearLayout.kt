/*
 * Caps a LinearLayout's width. setMaximumWidth stores the cap and requests a new layout, and
 * onMeasure measures with an AT_MOST spec no wider than the cap.
 */
package uts.sdk.modules.alexToast

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * A LinearLayout whose measured width never exceeds setMaximumWidth's value.
 */
open class MaxWidthLinearLayout(context: Context) : LinearLayout(context) {
    private var maxWidth: Int = Int.MAX_VALUE

    fun setMaximumWidth(width: Int) {
        maxWidth = width
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        // UNSPECIFIED gives no size, so the cap alone bounds it. For example, EXACTLY 1080 with a
        // cap of 600 becomes AT_MOST 600.
        val capped = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) maxWidth else minOf(size, maxWidth)
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(capped, View.MeasureSpec.AT_MOST), heightMeasureSpec)
    }
}
