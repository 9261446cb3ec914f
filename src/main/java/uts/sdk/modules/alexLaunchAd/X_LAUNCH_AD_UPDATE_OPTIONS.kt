package uts.sdk.modules.alexLaunchAd

import io.dcloud.uts.UTSObject

/**
 * X_LAUNCH_AD_UPDATE_OPTIONS
 */
open class X_LAUNCH_AD_UPDATE_OPTIONS (
  /**
   * 跳过按钮文字
   */
  open var skipText: String? = null,
) : UTSObject()
