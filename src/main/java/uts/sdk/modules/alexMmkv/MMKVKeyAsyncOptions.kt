/*
 * Carries the key and store for a single-key async call, and its success, fail and complete
 * callbacks may be left out because they default to null.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVKeyAsyncOptions(
  @JsonNotNull
  var key: String,

  @JsonNotNull
  var store: MMKVOptions,

  var success: ((result: MMKVAsyncResult) -> Unit)? = null,

  var fail: ((result: MMKVAsyncResult) -> Unit)? = null,

  var complete: ((result: MMKVAsyncResult) -> Unit)? = null
) : UTSObject()
