package uts.sdk.modules.alexLoading

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * XLoadings 配置类型
 * @param type 类型
 * @param iconColor 动画颜色
 * @param contentBgColor 内容背景颜色
 * @param maskBgColor 全局遮罩背景颜色
 * @param iconSize 动画大小
 * @param iconCode 动画代码
 * @param animationSize 动画大小
 * @param lottieAsset lottie动画相对路径
 * @param lottiePath lottie动画外部路径
 * @param title 标题
 * @param titleSize 标题大小
 * @param titleColor 标题颜色
 * @param subtitle 副标题
 * @param subtitleSize 副标题大小
 * @param subtitleColor 副标题颜色
 * @param size 大小
 */
@Suppress("UNUSED-PARAMETER")
open class XLOADINGS_TYPE_PRIVATE (
  @JsonNotNull
  public var type: String,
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
  public var animationSize: Number,
  @JsonNotNull
  public var lottieAsset: String,
  @JsonNotNull
  public var lottiePath: String,
  @JsonNotNull
  public var title: String,
  @JsonNotNull
  public var titleSize: Number,
  @JsonNotNull
  public var titleColor: String,
  @JsonNotNull
  public var subtitle: String,
  @JsonNotNull
  public var subtitleSize: Number,
  @JsonNotNull
  public var subtitleColor: String,
  @JsonNotNull
  public var size: Number
) : UTSObject();
