package uts.sdk.modules.permissionHandler

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * names are permission names as permissionIdByName knows them; success gets each name's status,
 * fail gets code and msg.
 */
open class PermissionAndroidObject(
  @JsonNotNull
  open var names: UTSArray<String>,
  @JsonNotNull
  open var success: (res: Map<String, String>) -> Unit,
  @JsonNotNull
  open var fail: (err: Map<String, String>) -> Unit,
) : UTSObject()
