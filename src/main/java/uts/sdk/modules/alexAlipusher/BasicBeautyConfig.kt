package uts.sdk.modules.alexAlipusher

/**
 * Internal basic beauty settings for Ali Queen.
 */
internal data class BasicBeautyConfig(
  val buffing: Float = 0.5f,
  val sharpen: Float = 0.15f,
  val whitening: Float = 0.12f,
  val buffingMode: Int = 1
) {
  /**
   * Same rule as AlexAliQueenBeauty.hasEnabledEffect. buffingMode does not affect whether beauty
   * is enabled.
   */
  fun isEnabled(): Boolean {
    return buffing > 0f || sharpen > 0f || whitening > 0f
  }
}
