// Stand-in for the push SDK's vendor channel registers (com.alibaba.sdk.android.push.register, see
// ../CloudPushService.kt): each register call records the vendor channel with the ids it was given.
package com.alibaba.sdk.android.push.register

import android.app.Application

object VendorChannels {
    /** channel name to the ids and keys it was registered with */
    val registered = LinkedHashMap<String, List<String>>()
}

object MiPushRegister {
    @JvmStatic fun register(application: Application, appId: String, appKey: String) { VendorChannels.registered["xiaomi"] = listOf(appId, appKey) }
}

object HuaWeiRegister {
    @JvmStatic fun register(application: Application) { VendorChannels.registered["huawei"] = listOf() }
}

object HonorRegister {
    @JvmStatic fun register(application: Application) { VendorChannels.registered["honor"] = listOf() }
}

object VivoRegister {
    @JvmStatic fun register(application: Application) { VendorChannels.registered["vivo"] = listOf() }
}

object OppoRegister {
    @JvmStatic fun register(application: Application, appKey: String, appSecret: String) { VendorChannels.registered["oppo"] = listOf(appKey, appSecret) }
}

object MeizuRegister {
    @JvmStatic fun register(application: Application, appId: String, appKey: String) { VendorChannels.registered["meizu"] = listOf(appId, appKey) }
}

object GcmRegister {
    @JvmStatic fun register(application: Application, sendId: String, applicationId: String, projectId: String, apiKey: String) { VendorChannels.registered["fcm"] = listOf(sendId, applicationId, projectId, apiKey) }
}
