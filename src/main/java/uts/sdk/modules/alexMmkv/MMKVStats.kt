package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 存储统计信息
 * 用于描述MMKV存储实例的使用情况和统计数据
 */
open class MMKVStats(
    /**
     * 存储实例的唯一标识符
     * 用于区分不同的存储实例
     */
    @JsonNotNull
    var id: String,
    
    /**
     * 存储中的键值对数量
     */
    @JsonNotNull
    var keyCount: Number,
    
    /**
     * 存储的总大小
     */
    @JsonNotNull
    var totalSize: Number,
    
    /**
     * 存储的实际大小
     */
    @JsonNotNull
    var actualSize: Number,
) : UTSObject()
