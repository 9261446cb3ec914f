package uts.sdk.modules.alexLaunchAd

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * X_LAUNCH_AD_EVENT
 */
open class X_LAUNCH_AD_EVENT (
  /**
   * 触发事件的原因
   */
  @JsonNotNull
  open var reason: String,

  /**
   * 广告图片地址
   */
  @JsonNotNull
  open var imagePath: String,
) : UTSObject()
