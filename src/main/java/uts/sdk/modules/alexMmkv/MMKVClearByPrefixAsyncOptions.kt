/*
 * Carries a required prefix string and MMKVOptions store, plus optional success, fail and complete
 * callbacks that each receive an MMKVAsyncResult.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVClearByPrefixAsyncOptions(
	@JsonNotNull
	open var prefix: String,
	@JsonNotNull
	open var store: MMKVOptions,
	open var success: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var fail: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var complete: ((res: MMKVAsyncResult) -> Unit)? = null
) : UTSObject() {
}
