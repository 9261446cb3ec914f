package uts.sdk.modules.alexLoading

import io.dcloud.uts.UTSObject

/**
 * Every option is nullable and defaults to null, so a caller may set any subset.
 * XLOADINGS_TYPE_PRIVATE lists the same sixteen fields as non-null. iconSize and animationSize
 * share a description but are separate fields.
 */
@Suppress("UNUSED-PARAMETER")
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
open class XLOADINGS_TYPE (
  public var type: String? = null,
    public var iconColor: String? = null,
    public var contentBgColor: String? = null,
    public var maskBgColor: String? = null,
  public var iconSize: Number? = null,
  public var iconCode: String? = null,
  public var animationSize: Number? = null,
  public var lottieAsset: String? = null,
  public var lottiePath: String? = null,
  public var title: String? = null,
  public var titleSize: Number? = null,
    public var titleColor: String? = null,
  public var subtitle: String? = null,
  public var subtitleSize: Number? = null,
    public var subtitleColor: String? = null,
  public var size: Number? = null
) : UTSObject();
