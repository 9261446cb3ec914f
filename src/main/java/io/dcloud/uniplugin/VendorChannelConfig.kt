/*
 * Registers one phone-vendor push channel with the push SDK, picking the vendor's register call
 * from a case-insensitive type name and feeding it keys read from an options object. The keys are
 * checked before any call that needs them, so a partial config only logs a warning and registers
 * nothing.
 */
package io.dcloud.uniplugin

import android.app.Application
import android.util.Log
import com.alibaba.sdk.android.push.register.GcmRegister
import com.alibaba.sdk.android.push.register.HonorRegister
import com.alibaba.sdk.android.push.register.HuaWeiRegister
import com.alibaba.sdk.android.push.register.MeizuRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister
import io.dcloud.uts.UTSJSONObject

// 厂商通道注册
object VendorChannelConfig {
    /**
     * Log tag for the warnings written when a channel type is unknown or its keys are absent.
     */
    private const val TAG = "VendorChannelConfig"

    /**
     * Registers one vendor channel with the push SDK. Huawei, Honor and vivo read their ids from
     * the manifest; the others take them from options. An unknown type or a missing key is logged
     * and ignored.
     */
    fun initSingleVendorChannel(application: Application, channelType: String, options: UTSJSONObject?) {
        // A null options object, a value that is not a String and an empty string all count as
        // absent, so the !! reads below run only after missing() has found every key present.
        fun key(name: String): String? = (options?.get(name) as? String)?.takeIf { it.isNotEmpty() }
        // Puts every absent name into one warning: for xiaomi with only appId set it logs "xiaomi:
        // missing appKey" and returns true, so the branch skips registering.
        fun missing(vararg names: String): Boolean {
            val absent = names.filter { key(it) == null }
            if (absent.isNotEmpty()) Log.w(TAG, "$channelType: missing ${absent.joinToString()}")
            return absent.isNotEmpty()
        }
        // Lowercased first, so "XiaoMi" and "xiaomi" match the same branch; "fcm" and "gcm" share
        // one branch.
        when (channelType.lowercase()) {
            "xiaomi" -> if (!missing("appId", "appKey")) MiPushRegister.register(application, key("appId")!!, key("appKey")!!)
            "huawei" -> HuaWeiRegister.register(application)
            "honor" -> HonorRegister.register(application)
            "vivo" -> VivoRegister.register(application)
            "oppo" -> if (!missing("appKey", "appSecret")) OppoRegister.register(application, key("appKey")!!, key("appSecret")!!)
            "meizu" -> if (!missing("appId", "appKey")) MeizuRegister.register(application, key("appId")!!, key("appKey")!!)
            "fcm", "gcm" -> if (!missing("sendId", "applicationId", "projectId", "apiKey")) GcmRegister.register(application, key("sendId")!!, key("applicationId")!!, key("projectId")!!, key("apiKey")!!)
            else -> Log.w(TAG, "unknown vendor channel: $channelType")
        }
    }
}
