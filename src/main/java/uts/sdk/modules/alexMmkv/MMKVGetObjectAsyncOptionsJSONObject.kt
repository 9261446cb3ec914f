/*
 * JSON-object form of the key-and-store options; key and store are lateinit and throw if read
 * before assignment.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVGetObjectAsyncOptionsJSONObject : UTSJSONObject() {
	open lateinit var key: String
	open lateinit var store: MMKVOptions
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
