package uts.sdk.modules.alexAlipusher

/**
 * Pusher error codes use the 21xx range, separate from the player's 31xx codes. 2199 is the
 * catch-all.
 */
private const val ALEX_ALIPUSH_ERR_INVALID_URL = 2101
private const val ALEX_ALIPUSH_ERR_INIT_FAILED = 2102
private const val ALEX_ALIPUSH_ERR_LICENSE = 2103
private const val ALEX_ALIPUSH_ERR_CAMERA = 2104
private const val ALEX_ALIPUSH_ERR_UNKNOWN = 2199
