/*
 * JSON-object form of the number options, with its callbacks typed as UTSCallback.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVGetNumberAsyncOptionsJSONObject : UTSJSONObject() {
	open lateinit var key: String
	/**
	 * Starts as null, so code reading it must handle the case where no default was given.
	 */
	open var defaultValue: Number? = null
	open lateinit var store: MMKVOptions
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
