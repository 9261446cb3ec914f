/*
 * Clicking the attached view starts the upgrade flow through startUpgradeFlow.
 */
package uts.sdk.modules.alexAppUpgrade

import android.view.View

open class ActionClickListener : android.view.View.OnClickListener {
	override fun onClick(v: View) {
		startUpgradeFlow();
	}
}
