/*
 * Mirrors LocData's fields as mutable properties on a UTSJSONObject subclass, each starting as
 * null.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.UTSJSONObject

class LocDataJSONObject : UTSJSONObject() {
	var gps: Boolean? = null
	var coordType: String? = null
	var background: Boolean? = null
	var title: String? = null
	var content: String? = null
	var resIcon: String? = null
	var time: Number? = null
	var distance: Number? = null
	var onlyOnce: Boolean? = null
}
