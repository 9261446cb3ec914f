// Stand-in for the Queen beauty engine core (see ../aio/QueenBeautyWrapper.kt).
package com.aliyun.android.libqueen.aiobasic

class QueenEngine {
    val enabledTypes = HashMap<Int, Boolean>()
    val params = HashMap<Int, Float>()

    init { current = this }

    fun enableBeautyType(type: Int, enabled: Boolean) { enabledTypes[type] = enabled }
    fun setBeautyParam(param: Int, value: Float) { params[param] = value }
    fun release() { if (current === this) current = null }

    companion object {
        /** The engine in use, for the host's side to look at. */
        @Volatile var current: QueenEngine? = null
    }
}
