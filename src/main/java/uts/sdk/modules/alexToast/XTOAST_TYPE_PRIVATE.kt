package uts.sdk.modules.alexToast

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * XToast 配置类型 with every field set, as configCover builds it.
 */
open class XTOAST_TYPE_PRIVATE (
  @JsonNotNull
  public var iconColor: String,
  @JsonNotNull
  public var contentBgColor: String,
  @JsonNotNull
  public var maskBgColor: String,
  @JsonNotNull
  public var iconSize: Number,
  @JsonNotNull
  public var iconCode: String,
  @JsonNotNull
  public var title: String,
  @JsonNotNull
  public var titleSize: Number,
  @JsonNotNull
  public var titleColor: String,
  @JsonNotNull
  public var duration: Number,
  @JsonNotNull
  public var close: () -> Unit,
  @JsonNotNull
  public var size: Number,
  @JsonNotNull
  public var maskDisableClik: Boolean
) : UTSObject();
