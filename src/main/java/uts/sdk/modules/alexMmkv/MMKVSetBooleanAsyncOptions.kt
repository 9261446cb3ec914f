/*
 * Carries the key, a Boolean value and the store for an async write, where an omitted value falls
 * back to false and the three callbacks default to null.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVSetBooleanAsyncOptions(
  @JsonNotNull
  var key: String,

  @JsonNotNull
  var value: Boolean = false,

  @JsonNotNull
  var store: MMKVOptions,

  var success: ((result: MMKVAsyncResult) -> Unit)? = null,

  var fail: ((result: MMKVAsyncResult) -> Unit)? = null,

  var complete: ((result: MMKVAsyncResult) -> Unit)? = null
) : UTSObject()
