/*
 * Consumes every touch on the ad's root container, so taps never reach views beneath it.
 */
package uts.sdk.modules.alexLaunchAd

import android.view.MotionEvent
import android.view.View

// 根容器触摸监听（屏蔽穿透）
open class RootTouchListener : View.OnTouchListener {
	override fun onTouch(_view: View, _event: MotionEvent): Boolean {
		return true
	}
}
