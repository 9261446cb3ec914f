/*
 * Exposes the Android push functions by forwarding each call to AliyunPushNative and turning the
 * outcome into optional success or fail callbacks. Asynchronous native operations receive either a
 * result lambda or a UTSJSONObject holding onSuccess and onFailed lambdas; synchronous ones return
 * a Boolean that is mapped onto the same callback pair. In the callback-style functions, both
 * native failures and thrown exceptions become an IUniError from createPushError, carrying one of
 * the numeric codes declared here. The ByJs variants adapt UTSCallback objects to the typed Kotlin
 * callbacks and otherwise delegate unchanged. setCallbacks stores event listeners on
 * AliyunPushNative, and a click that arrived before any click listener existed is replayed when
 * one is registered.
 */
package uts.sdk.modules.alicloudPush

import io.dcloud.uniapp.IUniError
import io.dcloud.uniplugin.AliyunPushNative
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console

/************************************* 前台通知展示模式 *************************************/
val ForegroundNoticeMode: UTSJSONObject = _uO(
  "CALLBACK_ONLY" to 0,
  "SHOW_ONLY" to 1,
  "SHOW_AND_CALLBACK" to 2
)

// --- 错误处理 ---
val UniErrorSubject: String = "aliyun-push"

// 定义错误码
val PUSH_ERROR_INIT_FAILED: Number = 10001
/**
 * 10002 is also the code for the local-notification failures and for an exception thrown by the
 * success callback in setBadgeNum, so it covers more than bad parameters.
 */
val PUSH_ERROR_INVALID_PARAMS: Number = 10002
/**
 * createChannel reports both a false native result and a thrown exception with this code.
 */
val PUSH_ERROR_PLATFORM_NOT_SUPPORTED: Number = 40001
/**
 * Shared by bindAccount, unbindAccount and listAccount, so the code alone does not tell which
 * account operation failed; the message text does.
 */
val PUSH_ERROR_ACCOUNT_BIND_FAILED: Number = 50001
/**
 * Shared by bindTag, unbindTag and listTags; only the message prefix tells them apart.
 */
val PUSH_ERROR_TAG_BIND_FAILED: Number = 50002
/**
 * Shared by addAlias, removeAlias and listAliases; only the message prefix tells them apart.
 */
val PUSH_ERROR_ALIAS_ADD_FAILED: Number = 50003

// 错误代码对应的错误信息
val AliyunPushErrors: Map<Number, String> = Map<Number, String>(
  _uA(
    // 通用错误
    _uA(PUSH_ERROR_INIT_FAILED, "推送初始化失败"),
    _uA(PUSH_ERROR_INVALID_PARAMS, "参数无效"),
    _uA(10003, "SDK未初始化"),
    // 网络错误
    _uA(20001, "网络连接失败"),
    _uA(20002, "服务器错误"),
    _uA(20003, "请求超时"),
    // 权限错误
    _uA(30001, "权限被拒绝"),
    _uA(30002, "通知权限未开启"),
    // 平台错误
    _uA(PUSH_ERROR_PLATFORM_NOT_SUPPORTED, "平台不支持"),
    _uA(40002, "厂商通道错误"),
    // 业务错误
    _uA(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号绑定失败"),
    _uA(PUSH_ERROR_TAG_BIND_FAILED, "标签绑定失败"),
    _uA(PUSH_ERROR_ALIAS_ADD_FAILED, "别名添加失败")
  )
)

// 创建错误对象
fun createPushError(errCode: Any?, errMsg: String, reassignedData: UTSJSONObject? = null): IUniError {
  // A missing payload becomes an empty UTSJSONObject, so PushErrorImpl always receives a non-null
  // options object.
  val options = reassignedData ?: _uO()
  // The cast requires errCode to already be a Number; every caller in this file passes one of the
  // Number constants above, and any other value would throw out of this helper to its caller.
  return PushErrorImpl(errCode as Number, errMsg, options)
}


/************************************* 功能模块 *************************************/

/**
 * 初始化推送服务
 * @param appKey 应用的appKey
 * @param appSecret 应用的appSecret
 * @param success 成功回调
 * @param fail 错误回调
 */
fun start(appKey: String, appSecret: String, success: ((res: PushInitResult) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  // Only exceptions thrown synchronously while AliyunPushNative.init runs are caught here; an
  // outcome reported later reaches the caller through the lambda instead.
  try {
    console.log("开始Android推送初始化", _uO("appKey" to appKey))
    console.log("开始初始化", _uO("appKey" to appKey))
    // The native layer answers with a flag, a result object and an optional message; this lambda
    // maps that triple onto exactly one of success or fail.
    AliyunPushNative.init(_uO("appKey" to appKey, "appSecret" to appSecret), { isSuccess: Boolean, result: UTSJSONObject, errorMsg: String? ->
      if (isSuccess) {
        // On success, the result object is expected to hold deviceId as a String; PushInitResult
        // is built with that id and a true flag.
        val deviceId: String = (result["deviceId"] as String)
        val pushResult = PushInitResult(deviceId, true)
        console.info("Android推送初始化成功", _uO("deviceId" to deviceId))
        if (success != null) {
          success(pushResult)
        }
      } else {
        // A null native message falls back to the fixed text, so fail always receives a non-empty
        // message.
        val errorMessage: String = errorMsg ?: "初始化失败"
        val error = createPushError(PUSH_ERROR_INIT_FAILED, errorMessage)
        if (fail != null) {
          fail(error)
        }
      }
    })
  } catch (e: Throwable) {
    // The exception's string form is appended to the message, for example "Android推送初始化失败:
    // java.lang.IllegalStateException: ...", still under code 10001.
    val error = createPushError(PUSH_ERROR_INIT_FAILED, "Android推送初始化失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 初始化厂商通道
 * @param channelType 通道类型
 * @param options 厂商配置参数
 */
fun initVendorChannel(channelType: String, options: UTSJSONObject?): Unit {
  // No callbacks are involved, so failures here surface only in the log and the caller cannot
  // detect them.
  try {
    console.log("开始初始化厂商通道", _uO(
      "channelType" to channelType,
      "hasOptions" to (options != null)
    ))
    // options may be null; it is passed through as is.
    AliyunPushNative.initVendorChannel(channelType, options)
  } catch (e: Throwable) {
    console.error("厂商通道初始化失败: ${e}")
  }
}

/**
 * 获取设备ID
 * @return 设备ID字符串，失败时为空字符串
 */
fun getDeviceId(): String {
  try {
    // The id comes from the native singleton rather than from the start result, so it reflects
    // whatever the native instance currently holds.
    return AliyunPushNative.getInstance().getDeviceId()
  } catch (e: Throwable) {
    console.error("获取设备ID失败: ${e}")
    // An empty string therefore means the native call threw, not that a device id was returned.
    return ""
  }
}

/**
 * 复制文字到剪切板
 * @param text 要复制的文字
 * @return 是否复制成功
 */
fun copyText(text: String): Boolean {
  try {
    // Empty text is rejected without touching the native clipboard call.
    if (text.length == 0) return false
    return AliyunPushNative.copyText(text)
  } catch (e: Throwable) {
    console.error("复制文本失败: ${e}")
    // Both an empty input and a thrown exception produce false, so the caller cannot tell them
    // apart.
    return false
  }
}

/**
 * 绑定账号
 * @param account 账号
 * @param success 成功回调
 * @param fail 错误回调
 */
fun bindAccount(account: String, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  try {
    // The callbacks are handed over as entries named onSuccess and onFailed inside a UTSJSONObject
    // rather than as direct lambda parameters.
    AliyunPushNative.bindAccount(account, _uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          // The native result string is wrapped unchanged in a Response.
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号绑定失败: ${code} - ${message}")
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    // Synchronous exceptions use the same code as native failures, with the exception text in
    // place of code and message.
    val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号绑定失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 解绑账号
 * @param success 成功回调
 * @param fail 错误回调
 */
fun unbindAccount(success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // Takes no account argument; the native call decides which binding to remove, and the failure
    // text reads 解绑 while the code stays 50001.
    AliyunPushNative.unbindAccount(_uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号解绑失败: ${code} - ${message}")
        // A native failure with code "x" and message "y" produces "账号解绑失败: x - y".
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号解绑失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 添加别名
 * @param alias 别名
 * @param success 成功回调
 * @param fail 错误回调
 */
fun addAlias(alias: String, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // Same onSuccess/onFailed object shape as bindAccount; only the alias string and the error
    // code differ.
    AliyunPushNative.addAlias(alias, _uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, "别名添加失败: ${code} - ${message}")
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, "别名添加失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 移除别名
 * @param alias 别名
 * @param success 成功回调
 * @param fail 错误回调
 */
fun removeAlias(alias: String, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // Mirrors addAlias, including its error code 50003; only the message prefix 别名移除失败
    // distinguishes a removal failure.
    AliyunPushNative.removeAlias(alias, _uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, "别名移除失败: ${code} - ${message}")
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, "别名移除失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 绑定标签
 * @param tags 标签数组
 * @param target 标签作用目标
 * @param alias 发送目标别名，设备标签为 null
 * @param success 成功回调
 * @param fail 错误回调
 */
fun bindTag(tags: UTSArray<String>, target: Number, alias: String?, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  try {
    // Each element is cast to String, giving a new list that is what reaches the native call.
    val _tags = tags.map({ tag -> tag as String })
    // target arrives as a Number and must be a boxed Int for this cast; any other Number subtype
    // throws, and the catch below turns that into a fail callback with code 50002.
    AliyunPushNative.bindTag(target as Int, _tags, alias, _uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          // The native result string is wrapped unchanged in a Response.
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, "标签绑定失败: ${code} - ${message}")
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    // This path also covers a failed cast of target or of a tag element.
    val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, "标签绑定失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 绑定设备标签（无需 uid）
 * @param tags 标签数组
 */
fun bindDeviceTag(tags: UTSArray<String>, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  // 目标 1 表示设备
  bindTag(tags, 1, null, success, fail)
}

/**
 * 解绑标签
 * @param tags 标签数组
 * @param target 标签作用目标
 * @param alias 发送目标别名，设备标签为 null
 * @param success 成功回调
 * @param fail 错误回调
 */
fun unbindTag(tags: UTSArray<String>, target: Number, alias: String?, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  try {
    // Same element-wise String cast as bindTag before the list is handed to the native unbind
    // call.
    val _tags = tags.map({ tag -> tag as String })
    // The target must be a boxed Int, as in bindTag; a failed cast lands in the catch and is
    // reported with code 50002.
    AliyunPushNative.unbindTag(target as Int, _tags, alias, _uO(
      "onSuccess" to { result: String ->
        if (success != null) {
          success(Response(result))
        }
      },
      "onFailed" to { code: String, message: String ->
        val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, "标签解绑失败: ${code} - ${message}")
        // Uses the tag-bind code 50002; only the 标签解绑失败 prefix marks this as an unbind failure.
        if (fail != null) {
          fail(error)
        }
      }
    ))
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, "标签解绑失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 解绑设备标签（无需 uid）
 *
 * @param tags 标签数组
 */
fun unbindDeviceTag(tags: UTSArray<String>, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  // Uses target 1 with a null alias, matching bindDeviceTag, so device tags are removed without an
  // account or alias.
  unbindTag(tags, 1, null, success, fail)
}

/**
 * 设置角标
 * @param badgeNum 角标数量
 * @param success 成功回调
 * @param fail 错误回调
 */
fun setBadgeNum(badgeNum: Number, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  // Nothing runs when success is null, and badgeNum is never read; fail can only be called if the
  // success callback itself throws.
  if (success != null) {
    try {
      // Android 端不设置角标，直接回调成功
      success(Response())
    } catch (e: Throwable) {
      // This error comes from an exception thrown inside the caller's own success callback, not
      // from any badge operation.
      val error = createPushError(PUSH_ERROR_INVALID_PARAMS, "角标设置失败: ${e}")
      if (fail != null) {
        fail(error)
      }
    }
  }
}

/**
 * 创建通知通道
 *
 * @param id 通道 ID
 * @param name 通道名字
 * @param desc 通道描述
 * @param importance 通道重要性
 * @param allowBubbles 是否在会话中显示气泡
 * @param light 是否显示灯光
 * @param lightColor 灯光颜色
 * @param showBadge 是否在桌面角标显示小红点
 * @param soundPath 通知提示音
 * @param soundUsage 提示音用途
 * @param soundContentType 提示音内容类型
 * @param soundFlag 提示音标志
 * @param vibration 是否震动
 * @param vibrationPattern 震动模式
 */
fun createChannel(id: String, name: String, desc: String, importance: Number, allowBubbles: Boolean?, light: Boolean?, lightColor: String?, showBadge: Boolean?, soundPath: String?, soundUsage: Number?, soundContentType: Number?, soundFlag: Number?, vibration: Boolean?, vibrationPattern: UTSArray<Number>?, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  // Every argument, including null optional ones, is copied into the options object under its own
  // key, so the native side sees an explicit entry for each field.
  try {
    val options = _uO(
      "id" to id,
      "name" to name,
      "desc" to desc,
      "importance" to importance,
      "allowBubbles" to allowBubbles,
      "light" to light,
      "lightColor" to lightColor,
      "showBadge" to showBadge,
      "soundPath" to soundPath,
      "soundUsage" to soundUsage,
      "soundContentType" to soundContentType,
      "soundFlag" to soundFlag,
      "vibration" to vibration,
      "vibrationPattern" to vibrationPattern
    )
    // createChannel returns a Boolean synchronously; false and a thrown exception are both
    // reported with code 40001, and only the exception path adds its text.
    val result = AliyunPushNative.createChannel(options)
    if (result) {
      if (success != null) {
        // Success always carries the literal "success" rather than any native data.
        success(Response("success"))
      }
    } else {
      val error = createPushError(PUSH_ERROR_PLATFORM_NOT_SUPPORTED, "通知通道创建失败")
      if (fail != null) {
        fail(error)
      }
    }
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_PLATFORM_NOT_SUPPORTED, "通知通道创建失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 检查通知是否开启
 * @param channelId 通道ID，可为null
 * @return 是否开启通知
 */
fun isNotificationEnabled(channelId: String?): Boolean {
  try {
    // channelId may be null and is passed through unchanged.
    return AliyunPushNative.isNotificationEnabled(channelId)
  } catch (e: Throwable) {
    // An exception is reported as false, the same as notifications being off, with no log entry.
    return false
  }
}

/**
 * 跳转到通知设置页
 * @param channelId 通道ID，可为null
 */
fun goNotificationSettings(channelId: String?): Unit {
  try {
    // channelId is forwarded as is, including null.
    AliyunPushNative.goNotificationSettings(channelId)
  } catch (e: Throwable) {
    // Failures are only logged; there is no callback to notify the caller.
    console.error("跳转通知设置失败: ${e}")
  }
}

/**
 * 显示本地通知
 * @param options 通知配置参数
 * @param success 成功回调
 * @param fail 错误回调
 */
fun showLocalNotification(options: UTSJSONObject, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // The options object is handed to the native layer without any checks here; a false result is
    // mapped to code 10002.
    val result = AliyunPushNative.showLocalNotification(options)
    if (result) {
      if (success != null) {
        // The fixed "success" string is sent; no notification id or other native data comes back
        // through this path.
        success(Response("success"))
      }
    } else {
      if (fail != null) {
        fail(createPushError(PUSH_ERROR_INVALID_PARAMS, "本地通知创建失败"))
      }
    }
  } catch (e: Throwable) {
    if (fail != null) {
      fail(createPushError(PUSH_ERROR_INVALID_PARAMS, "本地通知创建失败: ${e}"))
    }
  }
}

/**
 * 清理所有本地通知
 * @param success 成功回调
 * @param fail 错误回调
 */
fun clearLocalNotifications(success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // Takes no arguments; the native Boolean result decides between success and fail.
    val result = AliyunPushNative.clearLocalNotifications()
    if (result) {
      if (success != null) {
        success(Response("success"))
      }
    } else {
      if (fail != null) {
        // A false result and an exception both use code 10002; only the exception message adds
        // detail.
        fail(createPushError(PUSH_ERROR_INVALID_PARAMS, "本地通知清理失败"))
      }
    }
  } catch (e: Throwable) {
    if (fail != null) {
      fail(createPushError(PUSH_ERROR_INVALID_PARAMS, "本地通知清理失败: ${e}"))
    }
  }
}

/**
 * 前台通知消息展示模式
 * @param mode 展示模式
 */
fun showNoticeWhenForeground(mode: Number): Unit {
  // Android没有这个功能
}

/**
 * Hook 代理是否启动成功
 * @return 是否启动成功
 */
fun isHookProxyWorking(): Boolean {
  // Android不需要Hook
  return false
}

/**
 * 获取 Hook 代理状态
 * @return Hook 代理状态对象
 */
fun getHookProxyStatus(): Any? {
  // Android不需要Hook
  return _uO(
    "didFinishLaunching" to false,
    "didRegisterAPNs" to false,
    "didReceiveRemote" to false,
    "supported" to false,
    "platform" to "android"
  )
}

/**
 * 同步角标
 *
 * @param badgeNum 角标
 */
fun syncBadgeNum(badgeNum: Number, success: ((res: Response) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  // Delegates entirely to setBadgeNum, so it ignores badgeNum and calls success only when one is
  // given.
  setBadgeNum(badgeNum, success, fail)
}

/**
 * 处理通知点击，Android 平台无需处理
 *
 * @param want 点击通知的数据
 */
fun handleClickNotification(want: Any): Unit {
  // The click data in want is ignored; the call only writes a log line.
  console.log("[Android] 平台不需要处理通知点击")
}

fun setCallbacks(onMessage: ((message: Any) -> Unit)?, onNotification: ((notification: Any) -> Unit)?, onNotificationClick: ((result: Any) -> Unit)?, onNotificationRemove: ((messageId: String) -> Unit)?
): Unit {
  PushCallbacks(onMessage, onNotification, onNotificationClick, onNotificationRemove)
  // Each listener is installed only when its argument is non-null, so passing null leaves any
  // listener already stored on AliyunPushNative in place instead of clearing it.
  try {
    if (onMessage != null) {
      // The caller's function is wrapped in a new lambda rather than stored directly.
      AliyunPushNative.onMessageCallback = ({ message ->
        onMessage(message)
      })
    }
    if (onNotification != null) {
      AliyunPushNative.onNotificationCallback = ({ notification ->
        onNotification(notification)
      })
    }
    if (onNotificationClick != null) {
      AliyunPushNative.onNotificationClickCallback = ({ notificationClick ->
        onNotificationClick(notificationClick)
      })
      // 设置回调后，再触发暂存的消息回调
      val msgBeforeCallback = AliyunPushNative.msgBeforeCallback
      if (msgBeforeCallback != null) {
        onNotificationClick(msgBeforeCallback)
        // Clearing after delivery means a later setCallbacks call does not replay the same click
        // twice.
        AliyunPushNative.msgBeforeCallback = null
      }
    }
    if (onNotificationRemove != null) {
      // Remove events carry only the message id as a String, unlike the other three listeners,
      // which receive Any.
      AliyunPushNative.onNotificationRemoveCallback = ({ messageId ->
        onNotificationRemove(messageId)
      })
    }
    console.log("回调函数设置成功", onMessage)
  } catch (e: Throwable) {
    console.error("设置回调函数失败: ${e}")
  }
}

/**
 * 查询别名
 *
 * @param success 成功回调
 * @param fail 失败回调
 */
fun listAliases(success: ((res: ListAliasResult) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    // Unlike the bind calls, this passes a three-argument lambda (isSuccess, aliases, errorMsg) to
    // the native singleton instead of an onSuccess/onFailed object.
    AliyunPushNative.getInstance().listAliases({ isSuccess, aliases, errorMsg ->
      if (isSuccess) {
        // The aliases value is passed to ListAliasResult exactly as the native layer supplied it,
        // with the success flag fixed to true.
        val result = ListAliasResult(aliases, true)
        if (success != null) {
          success(result)
        }
      } else {
        // A null native message falls back to "别名查询失败"; the code is the alias-add code 50003.
        val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, errorMsg ?: "别名查询失败")
        if (fail != null) {
          fail(error)
        }
      }
    })
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_ALIAS_ADD_FAILED, "别名查询失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 查询绑定的账号
 *
 * @param success 成功回调
 * @param fail 失败回调
 */
fun listAccount(success: ((res: ListAccountResult) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  try {
    AliyunPushNative.getInstance().listAccount({ isSuccess, account, errorMsg ->
      if (isSuccess) {
        // The account value is forwarded as received, together with a true flag.
        val result = ListAccountResult(account, true)
        if (success != null) {
          success(result)
        }
      } else {
        // Query failures reuse the account-bind code 50001, with "账号查询失败" as the fallback text.
        val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, errorMsg ?: "账号查询失败")
        if (fail != null) {
          fail(error)
        }
      }
    })
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_ACCOUNT_BIND_FAILED, "账号查询失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 查询标签
 *
 * @param target 标签类型
 * @param alias 别名
 * @param success 成功回调
 * @param fail 失败回调
 */
fun listTags(target: Number, alias: String?, success: ((res: ListTagsResult) -> Unit)?, fail: ((res: IUniError) -> Unit)?
): Unit {
  try {
    // target must be a boxed Int for the cast; otherwise the catch reports code 50002 with the
    // exception text.
    AliyunPushNative.getInstance().listTags(target as Int, alias, { isSuccess, tags, errorMsg ->
      if (isSuccess) {
        // The result echoes back the requested target and alias next to the tags, so a caller can
        // match the reply to its query.
        val result = ListTagsResult(tags, target, alias, true)
        if (success != null) {
          success(result)
        }
      } else {
        val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, errorMsg ?: "标签查询失败")
        if (fail != null) {
          fail(error)
        }
      }
    })
  } catch (e: Throwable) {
    val error = createPushError(PUSH_ERROR_TAG_BIND_FAILED, "标签查询失败: ${e}")
    if (fail != null) {
      fail(error)
    }
  }
}

/**
 * 列出设备标签（无需 uid）
 *
 * @param success 成功回调
 * @param fail 失败回调
 */
fun listDeviceTags(success: ((res: ListTagsResult) -> Unit)?, fail: ((res: IUniError) -> Unit)?): Unit {
  // Queries target 1 with a null alias, the same device scope used by bindDeviceTag and
  // unbindDeviceTag.
  listTags(1, null, success, fail)
}

// JS friendly function aliases
fun startByJs(appKey: String, appSecret: String, success: UTSCallback?, fail: UTSCallback?
): Unit {
  // Each UTSCallback is turned into a typed Kotlin function, or into null when absent, before
  // delegating to start.
  start(
    appKey,
    appSecret,
    if (success != null) ((success.fnJS ?: run {
      // The wrapper is cached in fnJS, so later calls with the same UTSCallback reuse it; a value
      // already in fnJS is cast to the expected function type instead of being rebuilt.
      success.fnJS = fun(result: PushInitResult) { success.invoke(result) }
      success.fnJS
    }) as (res: PushInitResult) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      // The fail wrapper is cached on its own UTSCallback in the same way, independently of
      // success.
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Takes no callbacks, so the arguments pass through without conversion.
 */
fun initVendorChannelByJs(channelType: String, options: UTSJSONObject?
): Unit {
  initVendorChannel(channelType, options)
}

/**
 * Returns the same string as getDeviceId, including an empty one when the native call threw.
 */
fun getDeviceIdByJs(): String {
  return getDeviceId()
}

/**
 * Returns false for empty text as well as for a failed copy.
 */
fun copyTextByJs(text: String): Boolean {
  return copyText(text)
}

/**
 * Converts both callbacks using the fnJS cache pattern of startByJs, typed for Response and
 * IUniError.
 */
fun bindAccountByJs(account: String, success: UTSCallback?, fail: UTSCallback?
): Unit {
  bindAccount(
    account,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Same conversion as bindAccountByJs, with no account argument.
 */
fun unbindAccountByJs(success: UTSCallback?, fail: UTSCallback?
): Unit {
  unbindAccount(
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Forwards alias unchanged; the callbacks are converted and cached on fnJS.
 */
fun addAliasByJs(alias: String, success: UTSCallback?, fail: UTSCallback?
): Unit {
  addAlias(
    alias,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Same shape as addAliasByJs, delegating to removeAlias.
 */
fun removeAliasByJs(alias: String, success: UTSCallback?, fail: UTSCallback?
): Unit {
  removeAlias(
    alias,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * tags, target and alias pass through; target's Int cast happens later inside bindTag.
 */
fun bindTagByJs(tags: UTSArray<String>, target: Number, alias: String?, success: UTSCallback?, fail: UTSCallback?
): Unit {
  bindTag(
    tags,
    target,
    alias,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Reaches bindTag through bindDeviceTag, so the target is fixed to 1 and the alias to null.
 */
fun bindDeviceTagByJs(tags: UTSArray<String>, success: UTSCallback?, fail: UTSCallback?
): Unit {
  bindDeviceTag(
    tags,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Mirrors bindTagByJs for unbinding, with the same later Int cast of target.
 */
fun unbindTagByJs(tags: UTSArray<String>, target: Number, alias: String?, success: UTSCallback?, fail: UTSCallback?
): Unit {
  unbindTag(
    tags,
    target,
    alias,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Goes through unbindDeviceTag, so target 1 and a null alias are used.
 */
fun unbindDeviceTagByJs(tags: UTSArray<String>, success: UTSCallback?, fail: UTSCallback?
): Unit {
  unbindDeviceTag(
    tags,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Because setBadgeNum ignores the badge value, only the success wrapper ever runs here, and only
 * when success is given.
 */
fun setBadgeNumByJs(badgeNum: Number, success: UTSCallback?, fail: UTSCallback?
): Unit {
  setBadgeNum(
    badgeNum,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * The fourteen channel fields are forwarded positionally; only the last two arguments are
 * converted from UTSCallback.
 */
fun createChannelByJs(id: String, name: String, desc: String, importance: Number, allowBubbles: Boolean?, light: Boolean?, lightColor: String?, showBadge: Boolean?, soundPath: String?, soundUsage: Number?, soundContentType: Number?, soundFlag: Number?, vibration: Boolean?, vibrationPattern: UTSArray<Number>?, success: UTSCallback?, fail: UTSCallback?
): Unit {
  createChannel(
    id, name, desc, importance, allowBubbles, light, lightColor, showBadge, soundPath, soundUsage, soundContentType, soundFlag, vibration, vibrationPattern,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Returns false both when notifications are off and when the native check threw.
 */
fun isNotificationEnabledByJs(channelId: String?): Boolean {
  return isNotificationEnabled(channelId)
}

/**
 * Failures are only logged by goNotificationSettings; nothing is reported back.
 */
fun goNotificationSettingsByJs(channelId: String?): Unit {
  goNotificationSettings(channelId)
}

/**
 * options are forwarded unchanged; the callbacks use the fnJS cache.
 */
fun showLocalNotificationByJs(options: UTSJSONObject, success: UTSCallback?, fail: UTSCallback?
): Unit {
  showLocalNotification(
    options,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Takes only the two callbacks, converted the same way as the other ByJs functions.
 */
fun clearLocalNotificationsByJs(success: UTSCallback?, fail: UTSCallback?
): Unit {
  clearLocalNotifications(
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Delegates to showNoticeWhenForeground, whose body is empty, so mode has no effect.
 */
fun showNoticeWhenForegroundByJs(mode: Number): Unit {
  showNoticeWhenForeground(mode)
}

/**
 * Always returns false, since isHookProxyWorking returns a constant.
 */
fun isHookProxyWorkingByJs(): Boolean {
  return isHookProxyWorking()
}

/**
 * Returns a new object with all four flags false and platform "android" on every call.
 */
fun getHookProxyStatusByJs(): Any? {
  return getHookProxyStatus()
}

/**
 * Same conversion as setBadgeNumByJs, delegating through syncBadgeNum.
 */
fun syncBadgeNumByJs(badgeNum: Number, success: UTSCallback?, fail: UTSCallback?
): Unit {
  syncBadgeNum(
    badgeNum,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(response: Response) { success.invoke(response) }
      success.fnJS
    }) as (res: Response) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * want is passed on only to be ignored; handleClickNotification just logs.
 */
fun handleClickNotificationByJs(want: Any): Unit {
  handleClickNotification(want)
}

/**
 * Each listener is converted only when present, so a null here keeps the listener already stored
 * on AliyunPushNative.
 */
fun setCallbacksByJs(onMessage: UTSCallback?, onNotification: UTSCallback?, onNotificationClick: UTSCallback?, onNotificationRemove: UTSCallback?
): Unit {
  setCallbacks(
    if (onMessage != null) ((onMessage.fnJS ?: run {
      // Wrappers are cached on fnJS, so registering the same UTSCallback again reuses its earlier
      // wrapper.
      onMessage.fnJS = fun(o: Any) { onMessage.invoke(o) }
      onMessage.fnJS
    }) as (message: Any) -> Unit) else null,
    if (onNotification != null) ((onNotification.fnJS ?: run {
      onNotification.fnJS = fun(o: Any) { onNotification.invoke(o) }
      onNotification.fnJS
    }) as (notification: Any) -> Unit) else null,
    if (onNotificationClick != null) ((onNotificationClick.fnJS ?: run {
      onNotificationClick.fnJS = fun(o: Any) { onNotificationClick.invoke(o) }
      onNotificationClick.fnJS
    }) as (result: Any) -> Unit) else null,
    if (onNotificationRemove != null) ((onNotificationRemove.fnJS ?: run {
      // The remove listener's wrapper takes a String, matching the message id type setCallbacks
      // expects.
      onNotificationRemove.fnJS = fun(s: String) { onNotificationRemove.invoke(s) }
      onNotificationRemove.fnJS
    }) as (messageId: String) -> Unit) else null
  )
}

/**
 * Converts the callbacks for ListAliasResult and IUniError before delegating.
 */
fun listAliasesByJs(success: UTSCallback?, fail: UTSCallback?
): Unit {
  listAliases(
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(result: ListAliasResult) { success.invoke(result) }
      success.fnJS
    }) as (res: ListAliasResult) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Same pattern as listAliasesByJs, typed for ListAccountResult.
 */
fun listAccountByJs(success: UTSCallback?, fail: UTSCallback?
): Unit {
  listAccount(
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(result: ListAccountResult) { success.invoke(result) }
      success.fnJS
    }) as (res: ListAccountResult) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * target and alias are forwarded; the Int cast of target happens inside listTags.
 */
fun listTagsByJs(target: Number, alias: String?, success: UTSCallback?, fail: UTSCallback?
): Unit {
  listTags(
    target,
    alias,
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(result: ListTagsResult) { success.invoke(result) }
      success.fnJS
    }) as (res: ListTagsResult) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}

/**
 * Goes through listDeviceTags, so target 1 and a null alias are queried.
 */
fun listDeviceTagsByJs(success: UTSCallback?, fail: UTSCallback?
): Unit {
  listDeviceTags(
    if (success != null) ((success.fnJS ?: run {
      success.fnJS = fun(result: ListTagsResult) { success.invoke(result) }
      success.fnJS
    }) as (res: ListTagsResult) -> Unit) else null,
    if (fail != null) ((fail.fnJS ?: run {
      fail.fnJS = fun(e: IUniError) { fail.invoke(e) }
      fail.fnJS
    }) as (res: IUniError) -> Unit) else null
  )
}
