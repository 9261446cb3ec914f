/*
 * JSON-object form of LocationQueryOptions, with coordType null until set.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.UTSJSONObject

class LocationQueryOptionsJSONObject : UTSJSONObject() {
	var coordType: String? = null
}
