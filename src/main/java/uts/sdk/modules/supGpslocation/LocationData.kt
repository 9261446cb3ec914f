/*
 * Holds one location result: coordinates, motion readings, the same four signal metrics as
 * GnssSignalSnapshot, and address text. Every field is marked @JsonNotNull, so each one must be
 * present and non-null.
 */
package uts.sdk.modules.supGpslocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class LocationData (


	@JsonNotNull
	var lat: Number,

	@JsonNotNull
	var lng: Number,

	@JsonNotNull
	var speed: Number,

	@JsonNotNull
	var altitude: Number,

	@JsonNotNull
	var bearing: Number,

	@JsonNotNull
	var accuracy: Number,

	@JsonNotNull
	var locationType: Number,

	@JsonNotNull
	var signalLevel: Number,

	@JsonNotNull
	var satelliteCount: Number,

	@JsonNotNull
	var usedInFixCount: Number,

	@JsonNotNull
	var cn0DbHzAvg: Number,

	@JsonNotNull
	var province: String,

	@JsonNotNull
	var city: String,

	@JsonNotNull
	var district: String,

	@JsonNotNull
	var address: String,

) : UTSObject() {

}
