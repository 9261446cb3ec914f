/*
 * Carries only a required key and MMKVOptions store plus optional callbacks; unlike the boolean
 * and number options, it has no defaultValue field.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVGetObjectAsyncOptions(
	@JsonNotNull
	open var key: String,
	@JsonNotNull
	open var store: MMKVOptions,
	open var success: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var fail: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var complete: ((res: MMKVAsyncResult) -> Unit)? = null
) : UTSObject() {
}
