/*
 * Result record passed to the success, fail and complete callbacks; ok, id, errCode and errMsg are
 * non-null, while key, value, keys and stats may be null.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MMKVAsyncResult(
	@JsonNotNull
	open var ok: Boolean = false,
	@JsonNotNull
	open var id: String,
	open var key: String? = null,
	@JsonNotNull
	open var errCode: Number,
	@JsonNotNull
	open var errMsg: String,
	open var value: Any? = null,
	open var keys: UTSArray<String>? = null,
	open var stats: MMKVStats? = null
) : UTSObject() {
}
