/*
 * Shows a full-screen dialog over a translucent dark backdrop that neither back press nor outside
 * touch can cancel, and builds its contents from the given upgrade options through
 * buildContentView. When versionType is 0, the upgrade flow starts as soon as the dialog is
 * created, without waiting for a click.
 */
package uts.sdk.modules.alexAppUpgrade

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

open class UpgradeDialog(context: Context, optsOwner : UpgradeOptions) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
	private val opts = optsOwner;

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		val window = this.getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#99000000")));
			window.setGravity(Gravity.CENTER);
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
			window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		}

		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);

		// Content goes straight into the decor view, which the no-limits flags and transparent
		// bars let span the whole screen.
		buildContentView(this.getContext(), this.window!!.getDecorView() as ViewGroup, opts);
		if (opts.versionType == 0) {
			startUpgradeFlow();
		}

	}
}
