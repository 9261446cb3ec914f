/*
 * Carries the store and an optional prefix filter for an async key-listing call, and its success,
 * fail and complete callbacks default to null when left out.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVKeysAsyncOptions(
  /**
   * Optional key prefix to filter keys.
   */
  var prefix: String? = null,

  @JsonNotNull
  var store: MMKVOptions,

  var success: ((result: MMKVAsyncResult) -> Unit)? = null,

  var fail: ((result: MMKVAsyncResult) -> Unit)? = null,

  var complete: ((result: MMKVAsyncResult) -> Unit)? = null
) : UTSObject()
