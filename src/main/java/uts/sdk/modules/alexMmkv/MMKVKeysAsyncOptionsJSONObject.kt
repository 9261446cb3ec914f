/*
 * Holds the key-listing options as a JSON object, where only store is lateinit, so prefix and
 * every callback may stay null.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVKeysAsyncOptionsJSONObject : UTSJSONObject() {
    var prefix: String? = null
    lateinit var store: MMKVOptions
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
