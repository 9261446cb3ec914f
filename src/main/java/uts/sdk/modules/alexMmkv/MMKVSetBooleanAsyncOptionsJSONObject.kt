/*
 * Holds the Boolean-write options as a JSON object: key and store are lateinit and throw if read
 * unset, while value starts as false.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVSetBooleanAsyncOptionsJSONObject : UTSJSONObject() {
    lateinit var key: String
    var value: Boolean = false
    lateinit var store: MMKVOptions
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
