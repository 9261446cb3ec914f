/*
 * When a touch on the skip label is released, emits "skip" before hideLaunchAd's queued reset
 * clears the options, then hides the ad.
 */
package uts.sdk.modules.alexLaunchAd

import android.view.MotionEvent
import android.view.View

// 跳过文字触摸监听
open class SkipTouchListener : View.OnTouchListener {
	override fun onTouch(_view: View, event: MotionEvent): Boolean {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			emitLaunchAdEvent("skip")
			hideLaunchAd()
		}
		return true
	}
}
