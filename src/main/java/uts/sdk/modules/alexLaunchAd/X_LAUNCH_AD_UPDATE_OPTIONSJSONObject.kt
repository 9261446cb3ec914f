package uts.sdk.modules.alexLaunchAd

import io.dcloud.uts.UTSJSONObject

/**
 * X_LAUNCH_AD_UPDATE_OPTIONSJSONObject
 */
open class X_LAUNCH_AD_UPDATE_OPTIONSJSONObject : UTSJSONObject() {
  /**
   * 跳过按钮文字
   */
  open var skipText: String? = null
}
