/*
 * Carries optional location request settings as a UTS object. Every field is nullable and defaults
 * to null, so callers may omit any of them.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.UTSObject

class LocData (
	public var gps: Boolean? = null,
	public var coordType: String? = null,
	public var background: Boolean? = null,
	public var title: String? = null,
	public var content: String? = null,
	public var resIcon: String? = null,
	public var time: Number? = null,
	public var distance: Number? = null,
	public var onlyOnce: Boolean? = null,
) : UTSObject() {

}
