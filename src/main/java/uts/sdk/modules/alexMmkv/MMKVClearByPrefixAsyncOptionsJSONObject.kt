/*
 * JSON-object form of the prefix options, with its callbacks typed as UTSCallback rather than
 * Kotlin lambdas.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MMKVClearByPrefixAsyncOptionsJSONObject : UTSJSONObject() {
	/**
	 * Reading prefix or store before assignment throws UninitializedPropertyAccessException.
	 */
	open lateinit var prefix: String
	open lateinit var store: MMKVOptions
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
