package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 设置JSON对象异步操作的参数配置选项
 */
open class MMKVSetObjectAsyncOptions(
    /**
     * JSON数据要存储的唯一键名
     * 用于标识和检索JSON数据的字符串
     */
    @JsonNotNull
    var key: String,
    
    /**
     * 要异步存储的JSON对象
     */
    @JsonNotNull
    var value: Any,
    
    /**
     * 存储实例的配置选项
     * 包含MMKV存储实例的详细配置信息
     */
    @JsonNotNull
    var store: MMKVOptions,
    
    /**
     * 操作成功时的回调函数
     * 当异步JSON写入操作成功完成时调用，返回操作结果信息
     */
    var success: ((result: MMKVAsyncResult) -> Unit)? = null,
    
    /**
     * 操作失败时的回调函数
     * 当异步JSON写入操作发生错误时调用，返回错误结果信息
     */
    var fail: ((result: MMKVAsyncResult) -> Unit)? = null,
    
    /**
     * 操作完成时的回调函数（无论成功或失败都会调用）
     * 异步JSON写入操作结束后调用，返回操作结果信息
     */
    var complete: ((result: MMKVAsyncResult) -> Unit)? = null,
) : UTSObject()
