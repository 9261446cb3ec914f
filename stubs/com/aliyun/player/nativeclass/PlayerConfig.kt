// Stand-in for the AliPlayer SDK's player config (see ../AliPlayer.kt): buffer and live settings,
// kept as given.
package com.aliyun.player.nativeclass

class PlayerConfig {
    var mStartBufferDuration = 500
    var mHighBufferDuration = 3000
    var mMaxBufferDuration = 50000
    var mMaxDelayTime = 5000
    var mEnableQuic = false
    var mMaxAllowedAbrVideoPixelNumber = 0
    /** where playback starts, in ms */
    var startTimeMs = 0L
}
