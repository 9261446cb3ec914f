// Stand-in for the push SDK's popup activity (see CloudPushService.kt): a vendor channel's
// notification tap opens it with the notification in its intent ("title", "summary" and the
// "extraMap" JSON), which it hands to onSysNoticeOpened.
package com.alibaba.sdk.android.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

abstract class AndroidPopupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent
        if (data == null || !data.hasExtra("title")) {
            onNotPushData(data ?: Intent())
            return
        }
        val extMap = try {
            val json = JSONObject(data.getStringExtra("extraMap") ?: "{}")
            json.keys().asSequence().associateWith { json.getString(it) }
        } catch (e: Exception) {
            onParseFailed(data)
            return
        }
        onSysNoticeOpened(data.getStringExtra("title") ?: "", data.getStringExtra("summary") ?: "", extMap)
    }

    protected abstract fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>)
    protected open fun onNotPushData(intent: Intent) {}
    protected open fun onParseFailed(intent: Intent) {}
}
