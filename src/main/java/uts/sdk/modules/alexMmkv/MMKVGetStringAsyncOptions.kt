package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Async string read; key and store are required, defaultValue and callbacks may stay null.
 */
open class MMKVGetStringAsyncOptions(
  @JsonNotNull
  var key: String,

  /**
   * Optional default value to return when the key does not exist.
   */
  var defaultValue: String? = null,

  @JsonNotNull
  var store: MMKVOptions,

  var success: ((result: MMKVAsyncResult) -> Unit)? = null,

  var fail: ((result: MMKVAsyncResult) -> Unit)? = null,

  var complete: ((result: MMKVAsyncResult) -> Unit)? = null
) : UTSObject()
