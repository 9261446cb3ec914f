package uts.sdk.modules.alicloudPush

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The tags bound to target (1 device, 2 account, 3 alias), with the alias asked about.
 */
open class ListTagsResult(
  @JsonNotNull
  open var tags: UTSArray<String>,
  @JsonNotNull
  open var target: Number,
  open var alias: String?,
  @JsonNotNull
  open var success: Boolean,
) : UTSObject()
