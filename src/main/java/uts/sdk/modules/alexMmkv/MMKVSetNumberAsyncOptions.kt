/*
 * Carries the key, a numeric value and the store for an async write, and unlike the Boolean
 * variant, value has no default, so every caller must pass it.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVSetNumberAsyncOptions(
  @JsonNotNull
  var key: String,

  @JsonNotNull
  var value: Number,

  @JsonNotNull
  var store: MMKVOptions,

  var success: ((result: MMKVAsyncResult) -> Unit)? = null,

  var fail: ((result: MMKVAsyncResult) -> Unit)? = null,

  var complete: ((result: MMKVAsyncResult) -> Unit)? = null
) : UTSObject()
