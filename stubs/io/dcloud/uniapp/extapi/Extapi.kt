// Stand-in for the uni-app X host's API (io.dcloud.uniapp.extapi): storage kept in the app's shared
// preferences, a modal as an AlertDialog over the host's Activity, a toast as an Android Toast.
package io.dcloud.uniapp.extapi

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniPrompt.IPromptError
import uts.sdk.modules.DCloudUniPrompt.ShowModalOptions
import uts.sdk.modules.DCloudUniPrompt.ShowModalSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

private fun storage() = UTSAndroid.getAppContext()!!.getSharedPreferences("uni-storage", Context.MODE_PRIVATE)

/** The stored value, or "" when there is none, as uni.getStorageSync gives it. */
fun getStorageSync(key: String): Any? = storage().getString(key, null)?.let { JSON.parse(it) } ?: ""

fun setStorageSync(key: String, data: Any?) {
    storage().edit().putString(key, JSON.stringify(data)).apply()
}

fun showModal(options: ShowModalOptions) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        options.fail?.invoke(IPromptError(1001, "showModal:fail no activity"))
        return
    }
    activity.runOnUiThread {
        val builder = AlertDialog.Builder(activity).setTitle(options.title).setMessage(options.content).setCancelable(false)
            .setPositiveButton(options.confirmText ?: "确定") { _, _ -> options.success?.invoke(ShowModalSuccess(confirm = true, cancel = false)) }
        if (options.showCancel != false) {
            builder.setNegativeButton(options.cancelText ?: "取消") { _, _ -> options.success?.invoke(ShowModalSuccess(confirm = false, cancel = true)) }
        }
        builder.show()
    }
}

fun showToast(options: ShowToastOptions) {
    val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext() ?: return
    Toast.makeText(context, options.title, Toast.LENGTH_SHORT).show()
}
