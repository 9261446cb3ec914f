/*
 * Bridges a cloud push SDK and Android notification APIs into a single module-wide object that the
 * plugin layer calls with UTSJSONObject options and Kotlin callbacks. init validates appKey and
 * appSecret, starts the SDK through PushInitConfig and registers the device. It then polls for a
 * device ID on the main looper, and only after that polling does it report success. The account,
 * alias and tag methods all go through the shared cloudPushService and report through
 * "onSuccess"/"onFailed" function entries. Each fails with code "10003" while init has not yet
 * obtained the service. Local notifications, channels and settings screens use the current uni
 * Activity when there is one, otherwise the application context.
 */
package io.dcloud.uniplugin

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 阿里云推送原生模块
object AliyunPushNative {
    private const val TAG = "AliyunPushNative"
    /**
     * Channel used by showLocalNotification when options give no channelId;
     * ensureLocalNotificationChannel creates it at high importance the first time it is needed.
     */
    private const val DEFAULT_LOCAL_CHANNEL_ID = "push_high"

    /**
     * Null until init obtains it from PushServiceFactory. Every SDK-backed method reaches it
     * through ?. and falls back to an immediate failure callback while it is null.
     */
    private var cloudPushService: CloudPushService? = null
    /**
     * Becomes true only in the register success callback and is never reset here. getDeviceId
     * reads it to choose between returning a temporary ID and returning an empty string.
     */
    private var isInitialized: Boolean = false
    /**
     * Kept only in memory. It is set when bindAccount succeeds and cleared when unbindAccount
     * succeeds, and listAccount returns it without asking the SDK, so it starts out null in every
     * new process.
     */
    private var currentAccount: String? = null
    var onNotificationCallback: ((Any) -> Unit)? = null
    var onMessageCallback: ((Any) -> Unit)? = null
    var onNotificationClickCallback: ((Any) -> Unit)? = null
    // 通知清除回调函数，接收通知ID（String类型）
    var onNotificationRemoveCallback: ((String) -> Unit)? = null

    private var appKey: String? = null
    private var appSecret: String? = null
    /**
     * Taken from the "debug" option and defaulting to false. It gates most logging, but the init
     * validation errors, copyText and initVendorChannel log regardless.
     */
    private var isDebug: Boolean = false
    private var initCallback: ((Boolean, UTSJSONObject, String?) -> Unit)? = null
    var msgBeforeCallback: UTSJSONObject? = null

        // 初始化阿里云推送
        fun init(options: UTSJSONObject?, callback: (Boolean, UTSJSONObject, String?) -> Unit) {
            // Each early failure reports synchronously through callback(false, result, msg), with
            // "success" set to false and "error" in result. Success, and registration failure,
            // arrive later and asynchronously, so callers must not expect the callback to have run
            // when init returns.
            try {
                // 验证参数 - 如果没有参数或参数为空，则初始化失败
                if (options == null) {
                    val errorMsg = "初始化参数不能为空"
                    Log.e(TAG, errorMsg)
                    val result = UTSJSONObject()
                    result.set("success", false)
                    result.set("error", errorMsg)
                    callback(false, result, errorMsg)
                    return
                }

                // 检查Context是否可用
                if (UTSAndroid.getAppContext() == null) {
                    val errorMsg = ""
                    Log.e(TAG, errorMsg)
                    val result = UTSJSONObject()
                    result.set("success", false)
                    result.set("error", errorMsg)
                    callback(false, result, errorMsg)
                    return
                }

                // 读取appKey和appSecret - 如果没有参数或参数为空，则初始化失败
                appKey = options.get("appKey") as? String
                appSecret = options.get("appSecret") as? String
                isDebug = options.get("debug") as? Boolean ?: false
            console.log("${appKey}")
            // 验证appKey是否存在且不为空
            if (appKey.isNullOrEmpty() || appSecret.isNullOrEmpty()) {
                val errorMsg = ""
                Log.e(TAG, errorMsg)
                val result = UTSJSONObject()
                result.set("success", false)
                result.set("error", errorMsg)
                callback(false, result, errorMsg)
                return
            }

            // 保存回调
            initCallback = callback

            // 使用PushInitConfig初始化推送服务
            val application = UTSAndroid.getAppContext()!!.getApplicationContext() as Application
            val pushConfig = PushInitConfig.Builder()
                .application(application)
                .appKey(appKey)
                .appSecret(appSecret)
                .build()
            // The factory has to be initialised with the config before getCloudPushService is
            // asked for the service.
            PushServiceFactory.init(pushConfig)
            console.log("${appKey}")
            // 获取CloudPushService实例
            cloudPushService = PushServiceFactory.getCloudPushService()
            // A null service here means register is never attempted, and the caller gets a
            // synchronous failure instead.
            if (cloudPushService == null) {
                val errorMsg = "CloudPushService获取失败"
                Log.e(TAG, errorMsg)
                val result = UTSJSONObject()
                result.set("success", false)
                result.set("error", errorMsg)
                callback(false, result, errorMsg)
                return
            }
            console.log("CloudPushService获取成功，开始注册...")
            // 创建并注册回调
            cloudPushService?.register(application, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    // 初始化成功后设置初始化状态
                    isInitialized = true
                    console.log("推送注册成功: $response")

                    // 获取设备ID，未获取到有效ID时按递增间隔重试
                    retryGetDeviceId(callback, response, 0)
                }

                // Null parts are kept as literal text in the combined message but become "" in the
                // separate fields. For example, code null with message "x" gives error "null - x"
                // and errorCode "".
                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    val error = "${errorCode} - ${errorMessage}"
                    console.log(error)

                    val result = UTSJSONObject()
                    result.set("success", false)
                    result.set("error", error)
                    result.set("errorCode", errorCode ?: "")
                    result.set("errorMessage", errorMessage ?: "")
                    callback(false, result, error)
                }
            })

        } catch (error: Exception) {
            // A missing exception message becomes the text "null". If the exception happens before
            // the "debug" option is read, isDebug still holds the value from an earlier call.
            val errorMsg = "${error.message}"
            if (isDebug) {
                Log.e(TAG, errorMsg, error)
            }

            val result = UTSJSONObject()
            result.set("success", false)
            result.set("error", errorMsg)
            result.set("exception", error::class.java.simpleName)

            callback(false, result, errorMsg)
        }
    }

        // 获取设备ID - 依次尝试两种方式并验证设备ID
        fun getDeviceId(): String {
            // Tries the stored service first, then a fresh service from the factory, and accepts
            // only IDs that pass isValidDeviceId. Otherwise it returns a temporary ID once
            // registration has succeeded, or an empty string before that. A non-empty result can
            // therefore still be a temporary ID, and callers that need a real one must check the
            // format again.
            try {
                if (isDebug) {
                    Log.d(TAG, "${isInitialized}")
                }

                // 方法1：尝试从cloudPushService获取
                var deviceId: String? = null
                // Wrapped separately so that an exception in the first lookup still lets the
                // second lookup run.
                try {
                    deviceId = cloudPushService?.getDeviceId()
                    if (isDebug) {
                        Log.d(TAG, "方法1 cloudPushService.deviceId: ${deviceId}")
                    }
                } catch (error: Exception) {
                    if (isDebug) {
                        Log.w(TAG, "方法1获取设备ID失败: ${error.message}")
                    }
                }

                // 方法2：如果方法1失败，尝试从PushServiceFactory获取
                if (deviceId.isNullOrEmpty()) {
                    try {
                        val cloudPush = PushServiceFactory.getCloudPushService()
                        deviceId = cloudPush?.getDeviceId()
                        if (isDebug) {
                            Log.d(TAG, "方法2 PushServiceFactory.getCloudPushService().deviceId: ${deviceId}")
                        }
                    } catch (error: Exception) {
                        if (isDebug) {
                            Log.w(TAG, "方法2获取设备ID失败: ${error.message}")
                        }
                    }
                }

                // 验证设备ID的有效性
                if (!deviceId.isNullOrEmpty() && isValidDeviceId(deviceId)) {
                    if (isDebug) {
                        Log.d(TAG, "获取到有效设备ID: ${deviceId}")
                    }
                    return deviceId
                }

                if (isDebug) {
                    Log.w(TAG, "设备ID无效或为空: ${deviceId}，可能SDK未完全初始化")
                }

                // 如果SDK已初始化，生成临时设备ID
                if (isInitialized) {
                    val tempId = generateTempDeviceId()
                    if (isDebug) {
                        Log.w(TAG, "${tempId}")
                    }
                    return tempId
                }

                if (isDebug) {
                    Log.w(TAG, "")
                }

                return ""
            } catch (error: Exception) {
                if (isDebug) {
                    Log.e(TAG, "", error)
                }

                return ""
            }
        }

        // 复制文本到系统剪贴板
        fun copyText(text: String): Boolean {
            // Prefers the Activity and falls back to the application context. An empty text
            // returns false without touching the clipboard, and the clip label is always
            // "deviceId" whatever the text is.
            return try {
                val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
                if (context == null || text.isEmpty()) {
                    false
                } else {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("deviceId", text)
                    clipboard.setPrimaryClip(clip)
                    true
                }
            } catch (error: Exception) {
                Log.e(TAG, "复制文本失败", error)
                false
            }
        }

    // 验证设备ID格式的有效性
    private fun isValidDeviceId(deviceId: String): Boolean {
        // matches tests the whole string, so the ID must be exactly 32 ASCII letters or digits.
        // For example, 32 hex characters pass, while 31 or 33 characters, or anything containing
        // "_", fail. The regex is compiled again on each call.
        val deviceIdPattern = "[a-zA-Z0-9]{32}".toRegex()
        return deviceIdPattern.matches(deviceId)
    }


    // 重试获取设备ID的方法
    private fun retryGetDeviceId(callback: (Boolean, UTSJSONObject, String?) -> Unit, response: String?, retryCount: Int) {
        // Each call schedules one check, and retryCount runs from 0 to 4, so there are five checks
        // in all. The delays are (retryCount + 1) seconds, that is 1, 2, 3, 4 and 5 seconds, so
        // the last check runs about 15 seconds after registration.
        val maxRetries = 5 // 最多5次重试
        val retryInterval = (retryCount + 1) * 1000L // 按重试次数递增的间隔：1s、2s、3s…
        // Posting to the main looper makes getDeviceId and the caller's callback run on the main
        // thread, whatever thread the SDK's register callback used.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(Runnable {
            val deviceId = getDeviceId()

            if (isDebug) {
                Log.d(TAG, "${retryCount + 1}${deviceId}")
            }

            // 验证设备ID的有效性
            if (!deviceId.isNullOrEmpty() && isValidDeviceId(deviceId!!)) {
                if (isDebug) {
                    Log.d(TAG, "成功获取有效设备ID: $deviceId")
                }

                // 返回成功结果
                val result = UTSJSONObject()
                result.set("success", true)
                result.set("deviceId", deviceId)
                result.set("message", "")
                result.set("response", response ?: "")
                result.set("retryCount", retryCount)

                callback(true, result, null)
            } else if (retryCount < maxRetries - 1) {
                // 设备ID未获取到，继续重试
                if (isDebug) {
                    Log.w(TAG, "${retryInterval / 1000}${retryCount + 2}")
                }

                retryGetDeviceId(callback, response, retryCount + 1)
            } else {
                // 达到最大重试次数，返回警告信息
                if (isDebug) {
                    Log.e(TAG, "$maxRetries${deviceId}")
                }

                // Even when no valid ID turns up, init is still reported as successful. deviceId
                // may then be a temporary ID or "", so callers must look for the "warning" key to
                // tell the two outcomes apart.
                val result = UTSJSONObject()
                result.set("success", true)
                result.set("deviceId", deviceId ?: "")
                result.set("message", "初始化成功，但设备ID可能无效")
                result.set("response", response ?: "")
                result.set("retryCount", retryCount)
                result.set("warning", "设备ID格式可能不正确")

                callback(true, result, null)
            }
        }, retryInterval)
    }

    // 生成临时设备ID（用于兼容性）
    private fun generateTempDeviceId(): String {
        // Builds "temp_<ANDROID_ID>_<current millis>", using "unknown" when ANDROID_ID is null.
        // Without a context, or on an exception, it appends a random number from 0 to 9999
        // instead. The timestamp means two calls never return the same ID except within the same
        // millisecond.
        return try {
            val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
            if (context != null) {
                val androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                "temp_${androidId ?: "unknown"}_${System.currentTimeMillis()}"
            } else {
                "temp_fallback_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
            }
        } catch (error: Exception) {
            "temp_fallback_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
        }
    }

    /**
     * Looks up the function stored under "onSuccess". If the key is missing, or the value is not a
     * one-argument function, nothing is called. A null response is passed on as "".
     */
    private fun invokeCommonSuccess(callback: UTSJSONObject, response: String?) {
        val onSuccess = callback.get("onSuccess") as? (String) -> Unit
        onSuccess?.invoke(response ?: "")
    }

    /**
     * Same lookup for "onFailed" with two arguments, passing null code or message as "".
     */
    private fun invokeCommonFailed(callback: UTSJSONObject, errorCode: String?, errorMessage: String?) {
        val onFailed = callback.get("onFailed") as? (String, String) -> Unit
        onFailed?.invoke(errorCode ?: "", errorMessage ?: "")
    }

    // 绑定账号
    fun bindAccount(account: String, callback: UTSJSONObject) {
        // currentAccount changes only on SDK success, so a failed bind keeps the previously cached
        // account.
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                currentAccount = account
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        // The elvis branch runs only when the service is null. It then calls onFailed
        // synchronously with code "10003", before bindAccount returns.
        cloudPushService?.bindAccount(account, commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 解绑账号
    fun unbindAccount(callback: UTSJSONObject) {
        // A successful unbind clears the cached account. A failed one leaves it unchanged.
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                currentAccount = null
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        // Same synchronous "10003" failure as bindAccount when init has not yet produced a
        // service.
        cloudPushService?.unbindAccount(commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 添加别名
    fun addAlias(alias: String, callback: UTSJSONObject) {
        // Only forwards the SDK result. Alias state is not cached locally, so listAliases always
        // asks the SDK.
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        cloudPushService?.addAlias(alias, commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 移除别名
    fun removeAlias(alias: String, callback: UTSJSONObject) {
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        cloudPushService?.removeAlias(alias, commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 绑定标签
    fun bindTag(target: Int, tags: Any, alias: String?, callback: UTSJSONObject) {
        // Tags may come as an array, a list or a single value. The single-value case is not split,
        // so the string "a,b" becomes the one tag "a,b". target and alias are passed to the SDK
        // unchanged.
        val tagArray = toStringArray(tags)
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        cloudPushService?.bindTag(target, tagArray, alias, commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 解绑标签
    fun unbindTag(target: Int, tags: Any, alias: String?, callback: UTSJSONObject) {
        // Converts tags the same way as bindTag, so both calls must get the same shape to address
        // the same tags.
        val tagArray = toStringArray(tags)
        val commonCallback = object : CommonCallback {
            override fun onSuccess(response: String?) {
                invokeCommonSuccess(callback, response)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                invokeCommonFailed(callback, errorCode, errorMessage)
            }
        }
        cloudPushService?.unbindTag(target, tagArray, alias, commonCallback) ?: commonCallback.onFailed("10003", "SDK未初始化")
    }

    // 创建通知通道 - 仅做创建，不进行跳转
    fun createChannel(options: UTSJSONObject): Boolean {
        // id, name and desc are required and read with plain as String. If one is missing or not a
        // string, the cast throws, the exception is caught and false is returned. The optional
        // keys use as Boolean? and similar casts, so an optional value of the wrong type also
        // aborts the whole creation and returns false.
        try {
            val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
            if (context == null) {
                if (isDebug) {
                    Log.e(TAG, "无法获取Context，创建通知通道失败")
                }
                return false
            }
            
            // 获取NotificationManager服务
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // 从options中提取参数
            val id = options.get("id") as String
            val name = options.get("name") as String
            val description = options.get("desc") as String
            // Any Number is accepted and truncated, so 4.0 becomes 4. A missing or non-numeric
            // value gives 3.
            val importance = (options.get("importance") as? Number)?.toInt() ?: 3
            
            // 创建NotificationChannel
            val channel = NotificationChannel(id, name, importance)
            channel.setDescription(description)
            
            // 可选参数设置
            
            // 设置允许气泡（Android 10+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val allowBubbles = options.get("allowBubbles") as Boolean?
                if (allowBubbles != null) {
                    channel.setAllowBubbles(allowBubbles)
                }
            }
            
            // 设置灯光
            val light = options.get("light") as Boolean?
            if (light != null) {
                channel.enableLights(light)
            }
            
            // 设置灯光颜色
            val lightColor = options.get("lightColor") as String?
            if (lightColor != null) {
                // An unparseable color string falls back to blue inside parseColor, and no error
                // is raised.
                channel.setLightColor(parseColor(lightColor))
            }
            
            // 设置是否显示角标
            val showBadge = options.get("showBadge") as Boolean?
            if (showBadge != null) {
                channel.setShowBadge(showBadge)
            }
            
            // 设置震动
            val vibration = options.get("vibration") as Boolean?
            if (vibration != null) {
                channel.enableVibration(vibration)
            }
            
            // 设置震动模式
            val vibrationPattern = options.get("vibrationPattern") as List<*>?
            if (vibrationPattern != null) {
                // Every element must be a Number, otherwise the cast throws and the method returns
                // false. For example, [0, 250, 100] becomes longArrayOf(0, 250, 100).
                val pattern = vibrationPattern.map { (it as Number).toLong() }.toLongArray()
                channel.setVibrationPattern(pattern)
            }
            
            // 在NotificationManager中创建通道
            notificationManager.createNotificationChannel(channel)

            return true
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "创建通知通道异常", error)
            }
            return false
        }
    }

        // 检测通知是否开启
        fun isNotificationEnabled(channelId: String? = null): Boolean {
            // With a channelId it checks only that channel's importance and ignores the app-wide
            // switch. A channel that does not exist counts as enabled. Without a channelId it
            // returns the app-wide state, and any error returns false.
            try {
                val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
                if (context == null) {
                    if (isDebug) {
                        Log.e(TAG, "")
                    }
                    return false
                }

                val notificationManagerCompat = NotificationManagerCompat.from(context)
                
                // 如果提供了通道ID，则检测特定通道的通知状态
                if (channelId != null) {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = notificationManager.getNotificationChannel(channelId)
                    
                    if (channel == null) {
                        // 通道不存在时不视为被阻止
                        return true
                    }
                    
                    // 检查通道的重要性是否为IMPORTANCE_NONE
                    // IMPORTANCE_NONE = 0，表示通知被完全阻止
                    return channel.importance != 0
                }
                
                // 默认检测整体通知状态
                return notificationManagerCompat.areNotificationsEnabled()
            } catch (error: Exception) {
                if (isDebug) {
                    Log.e(TAG, "", error)
                }
                return false
            }
        }

    // 跳转到通知设置页面
    fun goNotificationSettings(channelId: String? = null) {
        // Opens the settings screen for the given channel, or for the whole app when no channelId
        // is given. It returns nothing and swallows failures, logging them only in debug mode, so
        // callers cannot tell whether a screen opened.
        try {
            val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
            if (context != null) {
                // 如果提供了通道ID，则跳转到特定通道设置页面
                if (channelId != null) {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                    
                    if (context is Activity) {
                        context.startActivity(intent)
                    } else {
                        // Starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK. An Activity context starts it in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                } else {
                    // 跳转到应用通知设置页面
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    
                    if (context is Activity) {
                        context.startActivity(intent)
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                }
            } else {
                if (isDebug) {
                    Log.e(TAG, "")
                }
            }
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "", error)
            }
        }
    }

    // 发送本地通知 - 使用NotificationCompat.Builder
    fun showLocalNotification(options: UTSJSONObject): Boolean {
        // Returns false without posting when there is no context or when content trims to empty. A
        // blank title falls back to the app's label.
        return try {
            val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext() ?: return false

            val resolvedTitle = ((options.get("title") as? String)?.trim() ?: "").ifEmpty { getAppLabel(context) }
            val resolvedContent = (options.get("content") as? String)?.trim() ?: ""

            if (resolvedContent.isEmpty()) {
                return false
            }

            val channelId = ((options.get("channelId") as? String)?.trim() ?: "").ifEmpty { DEFAULT_LOCAL_CHANNEL_ID }
            // Must run before building the notification. On Android 8 and later, a notification
            // whose channel does not exist is not shown.
            ensureLocalNotificationChannel(context, channelId)

            // Without a notifyId, the current millis are reduced modulo Int.MAX_VALUE so the value
            // fits in an Int. For example, 5_000_000_000 % 2_147_483_647 gives 705_032_706.
            // Reusing a notifyId replaces the earlier notification.
            val notifyId = (options.get("notifyId") as? Number)?.toInt() ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            val payload = (options.get("payload") as? String) ?: ""

            // 点击通知时跳转到本地通知处理Activity
            val intent = Intent(context, AliyunPushLocalNotificationActivity::class.java).apply {
                putExtra("title", resolvedTitle)
                putExtra("content", resolvedContent)
                putExtra("payload", payload)
                putExtra("notifyId", notifyId)
                putExtra("channelId", channelId)
                // NEW_TASK is needed because the context may be the application context. CLEAR_TOP
                // reuses an instance of the handler Activity if one is already in the task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // notifyId doubles as the request code, so each ID gets its own PendingIntent.
            // UPDATE_CURRENT refreshes the extras when an ID is reused, and FLAG_IMMUTABLE is
            // required on Android 12 and later.
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getActivity(
                context,
                notifyId,
                intent,
                pendingFlags
            )

            // Falls back to a system icon when the app info carries no icon resource, because a
            // notification cannot be built without a small icon.
            val smallIcon = if (context.applicationInfo.icon != 0) {
                context.applicationInfo.icon
            } else {
                android.R.drawable.ic_dialog_info
            }

            // 使用Builder模式构建NotificationCompat通知
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(resolvedTitle)
                .setContentText(resolvedContent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(resolvedContent))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            // 设置默认提示音
            val soundType = ((options.get("sound") as? String)?.trim() ?: "")
            // The default sound flag is set only when sound is empty or "system". On Android 8 and
            // later the channel's own sound setting decides what is actually played.
            if (soundType.isEmpty() || soundType == "system") {
                // 使用默认提示音
                builder.setDefaults(android.app.Notification.DEFAULT_SOUND)
            }
            
            // 使用NotificationManagerCompat发送通知
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            val notification = builder.build()
            // true means notify was called without an exception. It does not mean the notification
            // was shown, because notifications or the channel may be disabled by the user.
            notificationManagerCompat.notify(notifyId, notification)
            true
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "创建本地通知异常", error)
            }
            false
        }
    }

    // 清理全部本地通知
    fun clearLocalNotifications(): Boolean {
        // cancelAll removes every notification this app has posted, not only those from
        // showLocalNotification.
        return try {
            val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext() ?: return false
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            true
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "清理本地通知异常", error)
            }
            false
        }
    }

    // 确保本地通知通道存在
    private fun ensureLocalNotificationChannel(context: Context, channelId: String) {
        // Returns early when the channel exists, so settings the user has changed on it are never
        // overwritten. Only a missing channel is created, with high importance, lights, vibration
        // and badge.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = notificationManager.getNotificationChannel(channelId)
        if (existing != null) {
            return
        }

        val channel = NotificationChannel(channelId, "", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "应用消息通知"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(channel)
    }

    // 获取应用名称
    private fun getAppLabel(context: Context): String {
        // Any exception while loading the label is swallowed and the fallback string is returned
        // instead.
        return try {
            context.applicationInfo.loadLabel(context.packageManager).toString().ifEmpty { "" }
        } catch (error: Exception) {
            ""
        }
    }

    // 获取别名列表
    fun listAliases(callback: (Boolean, UTSArray<String>, String?) -> Unit) {
        // The raw SDK response is always logged at info level before parsing. The callback always
        // receives a UTSArray, which is empty on every failure path. Synchronous exceptions and
        // the missing-service case are both reported through the same callback.
        try {
            cloudPushService?.listAliases(object : CommonCallback {
                override fun onSuccess(response: String?) {
                    try {
                        Log.i(TAG, "listAliases raw response: ${response ?: "null"}")
                        val aliases = parseAliasesFromResponse(response)
                        val result = UTSArray<String>()
                        aliases.forEach { result.add(it) }
                        callback(true, result, null)
                    } catch (error: Exception) {
                        val result = UTSArray<String>()
                        callback(false, result, "${error.message}")
                    }
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    val result = UTSArray<String>()
                    callback(false, result, "${errorCode} - ${errorMessage}")
                }
            }) ?: callback(false, UTSArray<String>(), "10003 - SDK未初始化")
        } catch (error: Exception) {
            val result = UTSArray<String>()
            callback(false, result, "${error.message}")
        }
    }

    // 获取当前账号
    fun listAccount(callback: (Boolean, String?, String?) -> Unit) {
        // Reports only the locally cached account from bindAccount and unbindAccount, with no SDK
        // call. The result is null before any successful bind and after an unbind.
        try {
            callback(true, currentAccount, null)
        } catch (error: Exception) {
            callback(false, null, "${error.message}")
        }
    }

    // 获取标签列表
    fun listTags(target: Int, alias: String?, callback: (Boolean, UTSArray<String>, String?) -> Unit) {
        // Parses the SDK response in the same way as listAliases. target is forwarded to the SDK,
        // and failures always deliver an empty array.
        try {
            cloudPushService?.listTags(target, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    try {
                        Log.i(TAG, "listTags raw response: ${response ?: "null"}")
                        val tags = parseTagsFromResponse(response)
                        val result = UTSArray<String>()
                        tags.forEach { result.add(it) }
                        callback(true, result, null)
                    } catch (error: Exception) {
                        val result = UTSArray<String>()
                        callback(false, result, "${error.message}")
                    }
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    val result = UTSArray<String>()
                    callback(false, result, "${errorCode} - ${errorMessage}")
                }
            }) ?: callback(false, UTSArray<String>(), "10003 - SDK未初始化")
        } catch (error: Exception) {
            val result = UTSArray<String>()
            callback(false, result, "${error.message}")
        }
    }

    // 响应解析
    private fun parseAliasesFromResponse(response: String?): Array<String> {
        // Tries the alias keys in the order listed, ending with the generic "data". Any parse
        // exception gives an empty array.
        return try {
            if (response.isNullOrEmpty()) return emptyArray()
            parseStringArrayResponse(response, listOf("aliases", "alias", "aliasList", "alias_list", "data"))
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "", error)
            }
            emptyArray()
        }
    }

    /**
     * Same as the alias parser, but with tag-named keys tried before "data".
     */
    private fun parseTagsFromResponse(response: String?): Array<String> {
        return try {
            if (response.isNullOrEmpty()) return emptyArray()
            parseStringArrayResponse(response, listOf("tags", "tag", "tagList", "tag_list", "data"))
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "", error)
            }
            emptyArray()
        }
    }

    @Throws(JSONException::class)
    private fun parseStringArrayResponse(response: String?, keys: List<String>): Array<String> {
        // Accepts three shapes: a JSON array, a JSON object, or a plain comma-separated string.
        // For example, "[\"a\",\"\",\"b\"]" gives [a, b], "{\"tags\":\"x, y\"}" gives [x, y], and
        // "a,b" gives [a, b]. Malformed JSON throws JSONException to the caller.
        if (response.isNullOrBlank()) return emptyArray()

        val trimmed = response.trim()

        if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            // optString turns non-string elements into text, so 5 becomes "5", and empty entries
            // are dropped.
            return (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }.toTypedArray()
        }

        if (!trimmed.startsWith("{")) {
            return parsePlainStringList(trimmed)
        }

        val jsonObject = JSONObject(trimmed)
        // forEach is inline, so the return inside it exits the whole method. The first key holding
        // an array wins, even if that array is empty, so later keys are never tried after it.
        keys.forEach { key ->
            val jsonArray = jsonObject.optJSONArray(key)
            if (jsonArray != null) {
                return (0 until jsonArray.length())
                    .map { jsonArray.optString(it) }
                    .filter { it.isNotEmpty() }
                    .toTypedArray()
            }
            val value = jsonObject.optString(key, "")
            if (value.isNotEmpty()) {
                return parsePlainStringList(value)
            }
        }

        return emptyArray()
    }

    /**
     * "null" and "[]" count as empty. Otherwise the value is split on commas, each piece is
     * trimmed and blank pieces are dropped, so "a, ,b" gives [a, b].
     */
    private fun parsePlainStringList(value: String): Array<String> {
        val cleaned = value.trim().trim(*charArrayOf())
        if (cleaned.isEmpty() || cleaned == "null" || cleaned == "[]") {
            return emptyArray()
        }

        return cleaned
            .split(",")
            .map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotEmpty() }
            .toTypedArray()
    }

    // 工具方法
    private fun toStringArray(values: Any): Array<String> {
        // Null elements become the text "null". Any other value, including a comma-separated
        // string, becomes a one-element array.
        return when (values) {
            is Array<*> -> values.map { it.toString() }.toTypedArray()
            is List<*> -> values.map { it.toString() }.toTypedArray()
            else -> arrayOf(values.toString())
        }
    }

    // 设置消息监听器 - 监听器通过AndroidManifest.xml注册，不需要动态注册
    fun setMessageListener() {
        // Performs no registration and only writes a debug log, so calling it has no effect on
        // message delivery.
        try {
            if (isDebug) {
                Log.d(TAG, "消息监听器已通过AndroidManifest.xml注册")
            }
        } catch (error: Exception) {
            if (isDebug) {
                Log.e(TAG, "", error)
            }
        }
    }

    // 厂商通道初始化
    fun initVendorChannel(channelType: String, options: UTSJSONObject?) {
        // Hands the Application, the channelType and the options to VendorChannelConfig. A missing
        // context is logged and ignored, and exceptions are logged regardless of debug mode, so
        // callers see no result either way.
        try {
            val context = UTSAndroid.getAppContext()
            if (context == null) {
                Log.e(TAG, "无法获取Application Context")
                return
            }

            val application = context.getApplicationContext() as Application
            
            VendorChannelConfig.initSingleVendorChannel(application, channelType, options)
            
        } catch (error: Exception) {
            Log.e(TAG, "${channelType}", error)
        }
    }

    // 辅助方法：解析颜色字符串
    private fun parseColor(colorString: String): Int {
        // Any string Color.parseColor rejects yields blue, so "abc" gives blue while "#FF0000"
        // parses as given.
        return try {
            // 支持 #RRGGBB 和 #AARRGGBB 格式
            android.graphics.Color.parseColor(colorString)
        } catch (error: Exception) {
            // 解析失败时返回默认颜色
            android.graphics.Color.BLUE
        }
    }

    /**
     * Returns the object itself, giving callers an instance-style accessor to the single shared
     * state.
     */
    fun getInstance(): AliyunPushNative {
        return this
    }
}
