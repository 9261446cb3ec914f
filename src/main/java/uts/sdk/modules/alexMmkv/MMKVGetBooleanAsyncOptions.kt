/*
 * Carries a required key and MMKVOptions store, a defaultValue that stays false unless set, and
 * optional callbacks each receiving an MMKVAsyncResult.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MMKVGetBooleanAsyncOptions(
	@JsonNotNull
	open var key: String,
	@JsonNotNull
	open var defaultValue: Boolean = false,
	@JsonNotNull
	open var store: MMKVOptions,
	open var success: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var fail: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var complete: ((res: MMKVAsyncResult) -> Unit)? = null
) : UTSObject() {
}
