/*
 * Wraps an optional coordType for queries, which is null when omitted.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.UTSObject

class LocationQueryOptions (
	public var coordType: String? = null,
) : UTSObject() {

}
