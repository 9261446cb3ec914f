package uts.sdk.modules.alicloudPush

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What start reports: the device id the push service registered.
 */
open class PushInitResult(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var success: Boolean,
) : UTSObject()
