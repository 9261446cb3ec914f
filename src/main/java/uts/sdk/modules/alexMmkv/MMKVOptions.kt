package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only id is required; cryptKey and both byte limits may be null.
 */
open class MMKVOptions(
  /**
   * Logical MMKV store id, for example: __DEFAULT__ or theme-store.
   */
  @JsonNotNull
  var id: String,

  /**
   * Optional encryption key.
   */
  var cryptKey: String? = null,

  /**
   * 单个值允许的最大 UTF-8 字节数。
   */
  var maxValueBytes: Number? = null,

  /**
   * 实例总数据允许的最大 UTF-8 字节数。
   */
  var maxTotalBytes: Number? = null
) : UTSObject()
