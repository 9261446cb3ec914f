package uts.sdk.modules.alexToast

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The XTOAST_TYPE fields as nullable open vars that default to null, on a UTSJSONObject base.
 */
open class XTOAST_TYPEJSONObject: UTSJSONObject() {
  open var iconColor: String? = null
  open var contentBgColor: String? = null
  open var maskBgColor: String? = null
  open var iconSize: Number? = null
  open var iconCode: String? = null
  open var title: String? = null
  open var titleSize: Number? = null
  open var titleColor: String? = null
  open var duration: Number? = null
  open var close: UTSCallback? = null
  open var size: Number? = null
  open var maskDisableClik: Boolean? = null
}
