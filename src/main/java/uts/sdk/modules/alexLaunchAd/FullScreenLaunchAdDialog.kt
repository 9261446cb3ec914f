/*
 * Hosts the launch ad in a translucent full-screen dialog that cannot be cancelled. On creation it
 * builds the ad view into its own decor view through createLaunchAdView. It then makes the window
 * transparent, undimmed and full-size, drawn behind the status and navigation bars. Dismissing it
 * also clears the shared dialogModal reference.
 */
package uts.sdk.modules.alexLaunchAd

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

// 开屏广告 Dialog
open class FullScreenLaunchAdDialog(
	context: Context,
	options: X_LAUNCH_AD_OPTIONS?
): Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

	private var opts: X_LAUNCH_AD_OPTIONS? = options
	private var maskView: FrameLayout? = null

	override fun onCreate(savedInstanceState: android.os.Bundle?) {
		super.onCreate(savedInstanceState)

		requestWindowFeature(Window.FEATURE_NO_TITLE)
		setCancelable(false)
		// createLaunchAdView also records the image path and the skip label in shared state, which
		// updateLaunchAd and the skip event later read.
		maskView = createLaunchAdView(this.getContext(), this.getWindow()!!.getDecorView() as ViewGroup, opts)

		val dialogWindow = this.getWindow()
		if (dialogWindow != null) {
			// 窗口属性（全屏 / 透明 / 遮罩效果）
			dialogWindow.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			)
			dialogWindow.setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			// 去掉默认背景和阴影
			dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
			dialogWindow.setGravity(Gravity.CENTER)

			// 尝试设置 Dialog 窗口为沉浸式模式
			val decorView = dialogWindow.getDecorView()
			decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			)
			// 由窗口绘制系统栏背景
			dialogWindow.addFlags(
				WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
			)
			// 透明状态栏与导航栏
			dialogWindow.setStatusBarColor(Color.TRANSPARENT)
			dialogWindow.setNavigationBarColor(Color.TRANSPARENT)
			// 子窗口类型，位于子面板之上
			dialogWindow.setType(1005)
		}
	}

	override fun dismiss() {
		super.dismiss()
		this.maskView = null
		// Clearing the shared handle lets showLaunchAd and hideLaunchAd treat the ad as gone; the
		// skip label reference is cleared only by hideLaunchAd.
		dialogModal = null
	}

}
