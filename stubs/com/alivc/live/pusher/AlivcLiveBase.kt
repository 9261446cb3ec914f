// Stand-in for the live push SDK's licence registration (see AlivcLivePusher.kt): the check always
// fails, reported to the listener on the main looper.
package com.alivc.live.pusher

import android.os.Handler
import android.os.Looper
import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode

object AlivcLiveBase {
    private var listener: AlivcLiveBaseListener? = null

    @JvmStatic
    fun setListener(listener: AlivcLiveBaseListener?) { this.listener = listener }

    @JvmStatic
    fun registerSDK() {
        Handler(Looper.getMainLooper()).post {
            listener?.onLicenceCheck(AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeInvalid, "no valid licence")
        }
    }
}

abstract class AlivcLiveBaseListener {
    open fun onLicenceCheck(result: AlivcLiveLicenseCheckResultCode, reason: String?) {}
}

object AlivcLivePushConstants {
    enum class AlivcLiveLicenseCheckResultCode(val value: Int) {
        AlivcLiveLicenseCheckResultCodeSuccess(1),
        AlivcLiveLicenseCheckResultCodeInvalid(-1),
    }
}
