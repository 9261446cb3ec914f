package uts.sdk.modules.alexToast

import io.dcloud.uts.UTSObject

/**
 * XToast 配置类型. Every option is nullable and defaults to null, so a caller may set any subset;
 * configCover fills the rest from defaultConfig.
 * @param iconColor 图标颜色
 * @param contentBgColor 内容背景颜色
 * @param maskBgColor 全局遮罩背景颜色
 * @param iconSize 图标大小
 * @param iconCode 图标代码
 * @param title 标题
 * @param titleSize 标题大小
 * @param titleColor 标题颜色
 * @param duration 显示时长
 * @param close 关闭回调
 * @param size 大小
 * @param maskDisableClik 遮罩禁止点击
 */
open class XTOAST_TYPE (
  public var iconColor: String? = null,
  public var contentBgColor: String? = null,
  public var maskBgColor: String? = null,
  public var iconSize: Number? = null,
  public var iconCode: String? = null,
  public var title: String? = null,
  public var titleSize: Number? = null,
  public var titleColor: String? = null,
  public var duration: Number? = null,
  public var close: (() -> Unit)? = null,
  public var size: Number? = null,
  public var maskDisableClik: Boolean? = null
) : UTSObject();
