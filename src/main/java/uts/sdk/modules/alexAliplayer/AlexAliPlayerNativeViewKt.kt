package uts.sdk.modules.alexAliplayer

/**
 * Player error codes use the 31xx range. 3199 is the catch-all when no more specific code applies.
 */
private const val ALEX_ALIPLAYER_ERR_INVALID_URL = 3101
private const val ALEX_ALIPLAYER_ERR_INIT_FAILED = 3102
private const val ALEX_ALIPLAYER_ERR_UNKNOWN = 3199
