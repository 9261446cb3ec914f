/*
 * Shows a full-screen, non-cancelable translucent dialog whose content is built from the given
 * options by _createToastView and kept in maskDom. onCreate builds that view first, then sets the
 * window to fill the screen with a transparent, undimmed background and transparent system bars.
 * dismiss drops the view reference and passes null to setDialogModal.
 */
package uts.sdk.modules.alexLoading

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout

class FullScreenDialogFragment(context: Context, options: XLOADINGS_TYPE) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

	private var opts = options
	private var maskDom : RelativeLayout? = null;

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Back presses and outside touches cannot close the dialog, so it closes only when
		// dismiss() is called.
		setCancelable(false);

		maskDom = _createToastView(context, window!!.decorView as ViewGroup, opts)

		window?.run {
			setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// ColorDrawable(0) is fully transparent, so only the created view shows.
			setBackgroundDrawable(ColorDrawable(0));
			@Suppress("DEPRECATION")
			clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			setGravity(Gravity.CENTER)

			// 这里是动态设置沉浸式，状态栏和导航栏透明
			@Suppress("DEPRECATION")
			decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

			// Without this flag, Android ignores the status and navigation bar colors set below.
			addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			@Suppress("DEPRECATION")
			setStatusBarColor(Color.TRANSPARENT);
			@Suppress("DEPRECATION")
			setNavigationBarColor(Color.TRANSPARENT);

			// 应用面板窗口的type
			setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
		}
	}

	override fun dismiss() {
		super.dismiss()
		// The view is released so a dismissed dialog holds no reference to it.
		maskDom = null
		setDialogModal(null)
	}

}
