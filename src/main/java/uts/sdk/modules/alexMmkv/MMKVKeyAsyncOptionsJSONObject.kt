/*
 * Mirrors the single-key options as a JSON object, and reading key or store before either is
 * assigned throws, since both are lateinit.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVKeyAsyncOptionsJSONObject : UTSJSONObject() {
    lateinit var key: String
    lateinit var store: MMKVOptions
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
