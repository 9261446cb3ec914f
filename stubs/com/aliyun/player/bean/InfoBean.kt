// Stand-in for the AliPlayer SDK's event beans (see ../AliPlayer.kt).
package com.aliyun.player.bean

enum class InfoCode { CurrentPosition, BufferedPosition, LoopingStart }

class InfoBean(val code: InfoCode, val extraValue: Long)

enum class ErrorCode(val value: Int) { ERROR_LOADING_TIMEOUT(0x20010001), ERROR_UNKNOWN(0x30000000) }

class ErrorInfo(val code: ErrorCode, val msg: String)
