// Stand-in for the push SDK's entry point (see ../CloudPushService.kt).
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.LocalCloudPushService

class PushInitConfig private constructor(val application: Application?, val appKey: String, val appSecret: String) {
    class Builder {
        private var application: Application? = null
        private var appKey = ""
        private var appSecret = ""
        fun application(application: Application): Builder = apply { this.application = application }
        fun appKey(appKey: String?): Builder = apply { this.appKey = appKey ?: "" }
        fun appSecret(appSecret: String?): Builder = apply { this.appSecret = appSecret ?: "" }
        fun build(): PushInitConfig = PushInitConfig(application, appKey, appSecret)
    }
}

object PushServiceFactory {
    private var service: CloudPushService? = null

    @JvmStatic
    fun init(config: PushInitConfig) {
        // Only the appKey is used here; the application and appSecret that the SDK needs to start
        // are ignored.
        service = LocalCloudPushService(config.appKey)
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService? = service
}
