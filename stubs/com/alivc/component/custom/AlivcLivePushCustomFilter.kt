// Stand-in for the live push SDK's custom video filter (see ../../live/pusher/AlivcLivePusher.kt).
package com.alivc.component.custom

interface AlivcLivePushCustomFilter {
    fun customFilterCreate()
    fun customFilterProcess(inputTexture: Int, width: Int, height: Int, extra: Long): Int
    fun customFilterDestroy()
}
