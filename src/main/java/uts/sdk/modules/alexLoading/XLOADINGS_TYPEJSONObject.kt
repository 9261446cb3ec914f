/*
 * Holds the loading configuration as a JSON object: each option is an open, nullable property
 * starting at null, with the same names and types as the fields of XLOADINGS_TYPE.
 */
package uts.sdk.modules.alexLoading

import io.dcloud.uts.UTSJSONObject

open class XLOADINGS_TYPEJSONObject: UTSJSONObject() {
  open var type: String? = null
  open var iconColor: String? = null
  open var contentBgColor: String? = null
  open var maskBgColor: String? = null
  open var iconSize: Number? = null
  open var iconCode: String? = null
  open var animationSize: Number? = null
  open var lottieAsset: String? = null
  open var lottiePath: String? = null
  open var title: String? = null
  open var titleSize: Number? = null
  open var titleColor: String? = null
  open var subtitle: String? = null
  open var subtitleSize: Number? = null
  open var subtitleColor: String? = null
  /**
   * Size is a separate option from iconSize and animationSize; all three stay null until assigned.
   */
  open var size: Number? = null
}
