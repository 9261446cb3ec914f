package uts.sdk.modules.alexLoading

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Every channel is a required, non-null Number. No range is checked here, so callers must agree on
 * the scale.
 */
@Suppress("UNUSED-PARAMETER")
/**
 * RGBA 颜色对象
 * @param r 红色
 * @param g 绿色
 * @param b 蓝色
 * @param a 透明度
 */
open class RGBA (
  @JsonNotNull
  public var r: Number,
  @JsonNotNull
  public var g: Number,
  @JsonNotNull
  public var b: Number,
  @JsonNotNull
  public var a: Number
) : UTSObject();
