package io.dcloud.uniplugin

import android.content.Context
import com.alibaba.sdk.android.push.CPushMessage
import com.alibaba.sdk.android.push.MessageReceiver
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject

/**
 * 推送消息接收器 (declared in the manifest): hands messages, notifications, notification taps and
 * notification removals to the callbacks AliyunPushNative holds.
 */
class AliyunPushMessageReceiver : MessageReceiver() {
    override fun onMessage(context: Context, message: CPushMessage) {
        val msg = UTSJSONObject()
        msg.set("messageId", message.messageId)
        msg.set("title", message.title)
        msg.set("content", message.content)
        msg.set("messageType", "message")
        AliyunPushNative.onMessageCallback?.invoke(msg)
    }

    override fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>) {
        val msg = UTSJSONObject()
        msg.set("title", title)
        msg.set("content", summary)
        msg.set("messageType", "notification")
        val extra = UTSJSONObject()
        for ((k, v) in extraMap) extra.set(k, v)
        msg.set("extra", extra)
        AliyunPushNative.onNotificationCallback?.invoke(msg)
    }

    override fun onNotificationRemoved(context: Context, messageId: String) {
        AliyunPushNative.onNotificationRemoveCallback?.invoke(messageId)
    }

    // A tap on the push channel's own notification is handed on as the popup hands on a vendor one.
    override fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) {
        val extra = JSONObject(extraMap)
        AliyunPushPopupActivity.handOnClick(title, summary, extra.keys().asSequence().associateWith { extra.getString(it) }, "aliyun")
    }
}
