/*
 * Holds a latitude and longitude pair, both required non-null numbers.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class CoordPoint (


	@JsonNotNull
	var lat: Number,

	@JsonNotNull
	var lng: Number,

) : UTSObject() {

}
