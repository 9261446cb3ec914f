/*
 * On click, emits cancelled with an empty message, then calls dismissDialog.
 */
package uts.sdk.modules.alexAppUpgrade

import android.view.View

open class CancelClickListener : android.view.View.OnClickListener {
	override fun onClick(v: View) {
		emitStatus("cancelled", "");
		dismissDialog();
	}
}
