// Stand-in for the push SDK's message receiver (see CloudPushService.kt): turns the SDK's
// broadcasts into onMessage, onNotification, onNotificationOpened and onNotificationRemoved calls.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A pass-through message, as the server sends it. */
class CPushMessage(val messageId: String, val title: String, val content: String)

abstract class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PushServer.ACTION_MESSAGE -> onMessage(context, CPushMessage(intent.getStringExtra("messageId") ?: "", intent.getStringExtra("title") ?: "", intent.getStringExtra("content") ?: ""))
            PushServer.ACTION_NOTIFICATION -> {
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                val extra = intent.getSerializableExtra("extraMap") as? Map<String, String> ?: emptyMap()
                onNotification(context, intent.getStringExtra("title") ?: "", intent.getStringExtra("summary") ?: "", extra)
            }
            PushServer.ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved(context, intent.getStringExtra("messageId") ?: "")
            PushServer.ACTION_NOTIFICATION_OPENED -> onNotificationOpened(context, intent.getStringExtra("title") ?: "", intent.getStringExtra("summary") ?: "", intent.getStringExtra("extraMap") ?: "{}")
        }
    }

    protected abstract fun onMessage(context: Context, message: CPushMessage)
    protected abstract fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>)
    protected abstract fun onNotificationRemoved(context: Context, messageId: String)
    /** A delivered notification the user tapped; extraMap is its extras as a JSON object. */
    protected open fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) {}
}
