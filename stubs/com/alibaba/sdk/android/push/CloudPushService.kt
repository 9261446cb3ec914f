// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), whose other end is a push
// server: registers the device under a device id in the SDK's format (32 letters and digits), keeps
// the account, aliases and tags by target on the device and answers the list calls from them.
// PushServer is the host's side: it delivers what the server would send, and plays a notification's tap.
package com.alibaba.sdk.android.push

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

interface CommonCallback {
    fun onSuccess(response: String?)
    fun onFailed(errorCode: String?, errorMessage: String?)
}

interface CloudPushService {
    fun register(context: Context, callback: CommonCallback)
    fun getDeviceId(): String
    fun bindAccount(account: String, callback: CommonCallback)
    fun unbindAccount(callback: CommonCallback)
    fun addAlias(alias: String, callback: CommonCallback)
    fun removeAlias(alias: String, callback: CommonCallback)
    fun bindTag(target: Int, tags: Array<String>, alias: String?, callback: CommonCallback)
    fun unbindTag(target: Int, tags: Array<String>, alias: String?, callback: CommonCallback)
    fun listAliases(callback: CommonCallback)
    fun listTags(target: Int, callback: CommonCallback)

    companion object {
        const val DEVICE_TARGET = 1
        const val ACCOUNT_TARGET = 2
        const val ALIAS_TARGET = 3
    }
}

/**
 * Every call answers through its callback at once, on the caller's thread and before it returns,
 * whereas the SDK answers later, after its server has replied.
 */
internal class LocalCloudPushService(private val appKey: String) : CloudPushService {
    private var context: Context? = null
    private val prefs get() = context!!.getSharedPreferences("alicloud_push_standin", Context.MODE_PRIVATE)

    override fun register(context: Context, callback: CommonCallback) {
        this.context = context.applicationContext
        if (appKey.isEmpty()) {
            callback.onFailed("10001", "appKey is empty")
            return
        }
        if (prefs.getString("deviceId", null) == null) {
            val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
            prefs.edit().putString("deviceId", (1..32).map { chars.random() }.joinToString("")).apply()
        }
        callback.onSuccess("success")
    }

    override fun getDeviceId(): String = if (context == null) "" else prefs.getString("deviceId", "") ?: ""

    private fun set(key: String): MutableSet<String> = prefs.getStringSet(key, emptySet())!!.toMutableSet()
    private fun registered(callback: CommonCallback): Boolean {
        if (context == null) callback.onFailed("10003", "not registered")
        return context != null
    }

    override fun bindAccount(account: String, callback: CommonCallback) {
        if (!registered(callback)) return
        if (account.isEmpty()) return callback.onFailed("10002", "account is empty")
        prefs.edit().putString("account", account).apply()
        callback.onSuccess("success")
    }

    override fun unbindAccount(callback: CommonCallback) {
        if (!registered(callback)) return
        prefs.edit().remove("account").apply()
        callback.onSuccess("success")
    }

    override fun addAlias(alias: String, callback: CommonCallback) = edit("aliases", listOf(alias), true, callback)
    override fun removeAlias(alias: String, callback: CommonCallback) = edit("aliases", listOf(alias), false, callback)
    override fun bindTag(target: Int, tags: Array<String>, alias: String?, callback: CommonCallback) = edit(tagKey(target, alias), tags.toList(), true, callback)
    override fun unbindTag(target: Int, tags: Array<String>, alias: String?, callback: CommonCallback) = edit(tagKey(target, alias), tags.toList(), false, callback)

    private fun tagKey(target: Int, alias: String?) = when (target) {
        CloudPushService.ACCOUNT_TARGET -> "tags:account:" + prefs.getString("account", "")
        CloudPushService.ALIAS_TARGET -> "tags:alias:" + (alias ?: "")
        else -> "tags:device"
    }

    private fun edit(key: String, values: List<String>, add: Boolean, callback: CommonCallback) {
        if (!registered(callback)) return
        if (values.isEmpty() || values.any { it.isEmpty() }) return callback.onFailed("10002", "empty value")
        val current = set(key)
        if (add) current.addAll(values) else current.removeAll(values.toSet())
        prefs.edit().putStringSet(key, current).apply()
        callback.onSuccess("success")
    }

    override fun listAliases(callback: CommonCallback) {
        if (registered(callback)) callback.onSuccess(JSONObject().put("aliases", JSONArray(set("aliases").sorted())).toString())
    }

    override fun listTags(target: Int, callback: CommonCallback) {
        if (registered(callback)) callback.onSuccess(JSONObject().put("tags", JSONArray(set(tagKey(target, null)).sorted())).toString())
    }
}

/**
 * The host's side of the stand-in: delivers to the app's message receivers what the push server
 * would send, as the SDK's broadcasts.
 */
object PushServer {
    const val ACTION_MESSAGE = "com.alibaba.push2.action.MESSAGE_RECEIVED"
    const val ACTION_NOTIFICATION = "com.alibaba.push2.action.NOTIFICATION_RECEIVED"
    const val ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED"
    const val ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED"

    fun deliverMessage(context: Context, messageId: String, title: String, content: String) =
        send(context, Intent(ACTION_MESSAGE).putExtra("messageId", messageId).putExtra("title", title).putExtra("content", content))

    fun deliverNotification(context: Context, title: String, summary: String, extra: Map<String, String>) =
        send(context, Intent(ACTION_NOTIFICATION).putExtra("title", title).putExtra("summary", summary).putExtra("extraMap", HashMap(extra)))

    /** Plays the user's tap on a delivered notification. */
    fun tapNotification(context: Context, title: String, summary: String, extra: Map<String, String>) =
        send(context, Intent(ACTION_NOTIFICATION_OPENED).putExtra("title", title).putExtra("summary", summary).putExtra("extraMap", JSONObject(extra).toString()))

    fun removeNotification(context: Context, messageId: String) =
        send(context, Intent(ACTION_NOTIFICATION_REMOVED).putExtra("messageId", messageId))

    private fun send(context: Context, intent: Intent) = context.sendBroadcast(intent.setPackage(context.packageName))
}
