/*
 * Turns a tap on a locally posted notification into a message event, then brings the app to the
 * front. onCreate reads the extras from the launching intent and builds a UTSJSONObject from them.
 * That object goes to AliyunPushNative.onNotificationClickCallback, or is parked in
 * msgBeforeCallback when no callback is set. The activity then starts the app's launcher activity
 * and calls finish() in a finally block, so it closes even when a step throws.
 */
package io.dcloud.uniplugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject

/**
 * 阿里云推送本地通知点击承接页
 */
class AliyunPushLocalNotificationActivity : Activity() {
    companion object {
        private const val TAG = "AliyunPushLocalNotice"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The event is delivered or stored before the launcher activity is started. An
            // exception from either call is only logged.
            handleLocalNotificationClick(intent)
            openApp()
        } catch (e: Exception) {
            Log.e(TAG, "处理本地通知点击异常", e)
        } finally {
            finish()
        }
    }

    private fun handleLocalNotificationClick(sourceIntent: Intent?) {
        val title = sourceIntent?.getStringExtra("title") ?: ""
        val content = sourceIntent?.getStringExtra("content") ?: ""
        val payload = sourceIntent?.getStringExtra("payload") ?: ""
        // A missing notifyId falls back to 0, so messageId becomes "0".
        val notifyId = sourceIntent?.getIntExtra("notifyId", 0) ?: 0
        val channelId = sourceIntent?.getStringExtra("channelId") ?: ""

        val message = UTSJSONObject()
        message.set("messageId", notifyId.toString())
        message.set("title", title)
        message.set("content", content)
        message.set("payload", payload)
        message.set("openType", 1)
        message.set("channel", "aliyun")
        message.set("messageType", "notification")
        message.set("localSource", "aliyun-local")
        message.set("channelId", channelId)

        // extra is set only when the payload is non-blank and parses as a JSON object. For
        // example, {"a":1} yields extra {a:1}, while "abc" leaves extra unset but still keeps the
        // raw payload string.
        payloadToObject(payload)?.let { extra ->
            message.set("extra", extra)
        }

        // There is a single holding slot, so a new message overwrites any earlier one that has not
        // yet been picked up.
        if (AliyunPushNative.onNotificationClickCallback == null) {
            AliyunPushNative.msgBeforeCallback = message
        } else {
            AliyunPushNative.onNotificationClickCallback?.invoke(message)
        }
    }

    private fun openApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // CLEAR_TOP together with SINGLE_TOP lets an existing launcher instance on top receive the
        // intent instead of being recreated.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(launchIntent)
    }

    private fun payloadToObject(payload: String): UTSJSONObject? {
        if (payload.isBlank()) return null

        return try {
            val jsonObject = JSONObject(payload)
            val obj = UTSJSONObject()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt copies each value as it is, so nested objects and arrays stay org.json types
                // inside the UTSJSONObject.
                obj.set(key, jsonObject.opt(key))
            }
            obj
        } catch (e: Exception) {
            // Any parse failure gives null, including text that is valid JSON but not an object,
            // such as "[1]".
            null
        }
    }
}
