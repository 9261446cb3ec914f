package uts.sdk.modules.supGpslocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 信号快照：各信号指标。
 */
class GnssSignalSnapshot (


	/**
	 * 综合信号等级
	 */
	@JsonNotNull
	var signalLevel: Number,

	@JsonNotNull
	var satelliteCount: Number,

	@JsonNotNull
	var usedInFixCount: Number,

	@JsonNotNull
	var cn0DbHzAvg: Number,

) : UTSObject() {

}
