/*
 * Shows one toast inside a full-screen translucent dialog. onCreate builds the toast view into the
 * window's decor view, then makes the window transparent, unfocusable and untouchable, so input
 * still reaches the activity underneath. dismiss runs the caller's close callback only when the
 * dialog was actually showing. It resets the shared dialogModal only while that still points to
 * this instance, so a newer toast is left alone.
 */
package uts.sdk.modules.alexToast

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout

open class FullScreenDialogFragment(context: Context, options: XTOAST_TYPE?) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    private var maskDom:RelativeLayout? = null
    private var opts:XTOAST_TYPE? = options
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cannot close the toast; it ends only through the timer or the hide
        // functions.
        setCancelable(false)
        val context = this.context
        val deco =  this.window!!.decorView as ViewGroup
        // _showToast_ assigns dialogModal before show(), so the timer armed inside
        // _createToastView captures this dialog.
        maskDom = _createToastView(context,deco,opts)
        val w = getWindow()
        if (w != null) {
            w.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            w.setBackgroundDrawable(ColorDrawable(0x00000000))
            // With both flags, key and touch events go to the window behind instead of being
            // swallowed by the overlay.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setGravity(Gravity.CENTER)
            w.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.setStatusBarColor(0x00000000)
            w.setNavigationBarColor(0x00000000)
            w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
        }

    }

    /**
     * Runs the caller's close callback when a showing toast is dismissed, and clears the shared
     * dialogModal when this dialog is the current one.
     */
    override  fun dismiss() {
        // Read before super.dismiss(), which makes isShowing false; this keeps a second dismiss
        // call from firing close again.
        val wasShowing = isShowing
        super.dismiss()
        maskDom = null
        val cb = opts?.close
        if(cb != null && wasShowing){
            cb!!.invoke()
        }
        if (dialogModal == this) dialogModal = null
    }

}
