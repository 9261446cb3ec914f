/*
 * Same shape as the boolean options, except that defaultValue is a nullable Number which stays
 * null unless the caller supplies one.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVGetNumberAsyncOptions(
	@JsonNotNull
	open var key: String,
	open var defaultValue: Number? = null,
	@JsonNotNull
	open var store: MMKVOptions,
	open var success: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var fail: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var complete: ((res: MMKVAsyncResult) -> Unit)? = null
) : UTSObject() {
}
