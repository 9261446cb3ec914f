package uts.sdk.modules.alicloudPush

import io.dcloud.uts.UTSObject

/**
 * What an operation reports on success: the push service's answer, when it gives one.
 */
open class Response(
  open var result: String? = null,
) : UTSObject()
