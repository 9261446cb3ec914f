package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 存储实例异步操作的参数配置选项
 */
open class MMKVStoreAsyncOptionsJSONObject(
    /**
     * 操作成功时的回调函数
     * 当异步存储实例操作成功完成时调用，返回操作结果信息
     */
    var success: UTSCallback? = null,
    /**
     * 操作失败时的回调函数
     * 当异步存储实例操作发生错误时调用，返回错误结果信息
     */
    var fail: UTSCallback? = null,
    /**
     * 操作完成时的回调函数（无论成功或失败都会调用）
     * 异步存储实例操作结束后调用，返回操作结果信息
     */
    var complete: UTSCallback? = null,
) : UTSJSONObject() {
    /**
     * 存储实例的配置选项
     * 包含要操作的MMKV存储实例的详细配置信息
     */
    lateinit var store: MMKVOptions;
}
