/*
 * JSON-object form of the boolean options, with its callbacks typed as UTSCallback.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVGetBooleanAsyncOptionsJSONObject : UTSJSONObject() {
	open lateinit var key: String
	/**
	 * Not lateinit like key and store, so it reads as false even if never assigned.
	 */
	open var defaultValue: Boolean = false
	open lateinit var store: MMKVOptions
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
