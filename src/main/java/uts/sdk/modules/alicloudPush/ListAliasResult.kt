/*
 * The aliases a list call reports, with whether the call succeeded.
 */
package uts.sdk.modules.alicloudPush

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ListAliasResult(
  @JsonNotNull
  open var aliases: UTSArray<String>,
  @JsonNotNull
  open var success: Boolean,
) : UTSObject()
