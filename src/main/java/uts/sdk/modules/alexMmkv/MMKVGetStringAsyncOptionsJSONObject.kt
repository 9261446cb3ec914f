/*
 * Holds the parameters of a string read as a JSON object: key and store are lateinit, while
 * defaultValue and the three callbacks start as null.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVGetStringAsyncOptionsJSONObject : UTSJSONObject() {
    lateinit var key: String
    var defaultValue: String? = null
    lateinit var store: MMKVOptions
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
