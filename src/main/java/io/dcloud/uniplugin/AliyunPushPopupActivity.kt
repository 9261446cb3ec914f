/*
 * Handles taps on notifications that arrive through vendor push channels. The AndroidPopupActivity
 * base class reads the launch intent and calls onSysNoticeOpened, onNotPushData or onParseFailed.
 * On a tap, handOnClick turns the title, summary and extMap into a message event for the click
 * callback, or stores it in msgBeforeCallback. handleNotificationClick then routes by openType to
 * the launcher activity, a URL or a named activity. Each of the three overridden callbacks ends
 * with finish().
 */
package io.dcloud.uniplugin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.alibaba.sdk.android.push.AndroidPopupActivity
import io.dcloud.uts.UTSJSONObject

/**
 * 辅助弹窗Activity - 处理厂商通道的通知点击事件
 * 当用户点击厂商推送通道的通知时，系统会启动这个Activity
 */
class AliyunPushPopupActivity : AndroidPopupActivity() {

    companion object {
        private const val TAG = "AliyunPushPopupActivity"

        /**
         * Hands a tapped notification on: its message event goes to the click callback, or is held
         * in msgBeforeCallback until one is registered. channel tells where it came from.
         */
        internal fun handOnClick(title: String, summary: String, extMap: Map<String, String>, channel: String) {
            // A missing messageId becomes an empty string.
            val messageId = extMap["messageId"] ?: ""
            val openUrl = extMap["openUrl"]
            val openActivity = extMap["openActivity"]
            // A missing or non-numeric openType, such as "abc", becomes 1, while "2" becomes 2.
            val openType = extMap["openType"]?.toIntOrNull() ?: 1

            // 构建消息事件
            val msgEvent = UTSJSONObject()
            msgEvent.set("messageId", messageId)
            msgEvent.set("title", title)
            msgEvent.set("content", summary)
            msgEvent.set("openType", openType)
            msgEvent.set("channel", channel)

            // openUrl and openActivity are added only when the key exists in extMap. An empty
            // string still counts as present.
            if (openUrl != null) {
                msgEvent.set("openUrl", openUrl)
            }
            if (openActivity != null) {
                msgEvent.set("openActivity", openActivity)
            }
            // extra copies all of extMap, including messageId, openUrl, openActivity and openType,
            // which are also lifted to the top level.
            if (extMap.isNotEmpty()) {
                val extra = UTSJSONObject()
                for ((key, value) in extMap) {
                    extra.set(key, value)
                }
                msgEvent.set("extra", extra)
            }

            // Only one message is held, so a later tap before registration replaces the earlier
            // one.
            if (AliyunPushNative.onNotificationClickCallback == null) {
                // 回调未注册时先保存消息
                AliyunPushNative.msgBeforeCallback = msgEvent
            } else {
                // 回调事件
                AliyunPushNative.onNotificationClickCallback?.invoke(msgEvent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "辅助弹窗Activity创建")
    }

    /**
     * 处理厂商通道的系统通知点击
     *
     * @param title 通知标题
     * @param summary 通知内容
     * @param extMap 扩展字段映射，可以通过该参数获取推送下发的透传属性
     */
    override fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>) {
        try {
            Log.d(TAG, "厂商通道通知被点击: title=$title, summary=$summary, extMap=$extMap")
            
            val openUrl = extMap["openUrl"]
            val openActivity = extMap["openActivity"]
            // These keys are parsed again here with the same rules as in handOnClick, so routing
            // and the event agree on openType.
            val openType = extMap["openType"]?.toIntOrNull() ?: 1
            
            // The event is delivered or stored before any activity is started.
            handOnClick(title, summary, extMap, "vendor") // 标记为厂商通道
            
            // 处理通知点击逻辑
            handleNotificationClick(openType, openUrl, openActivity, extMap)
            
        } catch (e: Exception) {
            Log.e(TAG, "处理厂商通道通知点击异常", e)
        } finally {
            // 关闭Activity
            finish()
        }
    }

    /**
     * 处理未透传数据的情况
     */
    override fun onNotPushData(intent: Intent) {
        Log.w(TAG, "收到非推送数据，关闭Activity")
        // The base handling runs first, then the activity closes.
        super.onNotPushData(intent)
        finish()
    }

    /**
     * 处理解析失败的情况
     */
    override fun onParseFailed(intent: Intent) {
        Log.e(TAG, "推送数据解密失败，关闭Activity")
        super.onParseFailed(intent)
        finish()
    }

    /**
     * 处理通知点击逻辑
     */
    private fun handleNotificationClick(openType: Int, openUrl: String?, openActivity: String?, extMap: Map<String, String>) {
        try {
            // The routing is: 1 opens the launcher activity, 2 opens openUrl with ACTION_VIEW, and
            // 3 opens the named class. Any other value falls back to 1.
            when (openType) {
                1 -> {
                    // 打开应用主页面
                    Log.d(TAG, "打开应用主页面")
                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        // Without SINGLE_TOP, CLEAR_TOP on a standard-mode launcher finishes the
                        // existing instance and creates a new one.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                }
                2 -> {
                    // 打开网页
                    if (!openUrl.isNullOrEmpty()) {
                        Log.d(TAG, "打开URL: $openUrl")
                        // Uri.parse does no validation. If no app can handle the URI,
                        // startActivity throws, and the outer catch only logs it with no fallback
                        // to the main page.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else {
                        Log.w(TAG, "openUrl为空，无法打开URL")
                    }
                }
                3 -> {
                    // 打开指定Activity
                    if (!openActivity.isNullOrEmpty()) {
                        Log.d(TAG, "打开Activity: $openActivity")
                        try {
                            val intent = Intent()
                            // The class is looked up in this app's package and must be a fully
                            // qualified name, such as io.dcloud.uniplugin.SomeActivity.
                            intent.setClassName(this, openActivity)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // 传递extMap中的数据
                            for ((key, value) in extMap) {
                                // Every extMap entry is passed on as a String extra.
                                intent.putExtra(key, value)
                            }
                            startActivity(intent)
                        } catch (e: Exception) {
                            // If the start fails, for example because the class is unknown,
                            // control falls back to case 1. That case never recurses, so this
                            // ends.
                            Log.e(TAG, "打开Activity失败: $openActivity", e)
                            // 如果打开失败，回退到主页面
                            handleNotificationClick(1, null, null, extMap)
                        }
                    } else {
                        Log.w(TAG, "openActivity为空，无法打开指定Activity")
                        // 回退到主页面
                        handleNotificationClick(1, null, null, extMap)
                    }
                }
                else -> {
                    // Values such as 0 or 4 land here.
                    Log.w(TAG, "未知的openType: $openType，默认打开应用主页面")
                    // 默认打开应用主页面
                    handleNotificationClick(1, null, null, extMap)
                }
            }
        } catch (e: Exception) {
            // Errors are only logged here. finish() still runs in the finally block of
            // onSysNoticeOpened.
            Log.e(TAG, "处理通知点击逻辑异常", e)
        }
    }
}
