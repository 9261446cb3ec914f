package uts.sdk.modules.alexLaunchAd

import io.dcloud.uts.UTSObject

/**
 * X_LAUNCH_AD_OPTIONS
 */
open class X_LAUNCH_AD_OPTIONS (
  /**
   * 页面显示的广告图资源
   */
  open var imagePath: String? = null,

  /**
   * 跳过按钮文字
   */
  open var skipText: String? = null,

  /**
   * 背景颜色
   */
  open var backgroundColor: String? = null,

  /**
   * 点击跳过时的回调
   */
  open var onSkip: ((ev: X_LAUNCH_AD_EVENT) -> Unit)? = null,

  /**
   * 关闭时的回调
   */
  open var onClose: ((ev: X_LAUNCH_AD_EVENT) -> Unit)? = null,
) : UTSObject()
