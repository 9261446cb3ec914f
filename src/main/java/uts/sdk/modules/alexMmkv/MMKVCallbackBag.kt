/*
 * Groups the optional success, fail and complete callbacks, each receiving an MMKVAsyncResult and
 * null by default.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSObject

open class MMKVCallbackBag(
	open var success: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var fail: ((res: MMKVAsyncResult) -> Unit)? = null,
	open var complete: ((res: MMKVAsyncResult) -> Unit)? = null
) : UTSObject() {
}
