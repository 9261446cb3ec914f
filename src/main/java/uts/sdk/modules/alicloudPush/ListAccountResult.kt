package uts.sdk.modules.alicloudPush

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * account is null when none is bound.
 */
open class ListAccountResult(
  open var account: String?,
  @JsonNotNull
  open var success: Boolean,
) : UTSObject()
