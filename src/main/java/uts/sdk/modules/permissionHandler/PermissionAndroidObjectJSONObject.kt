/*
 * Holds names, success and fail as JS hands them over; reading a lateinit field before it is set
 * throws.
 */
package uts.sdk.modules.permissionHandler

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * PermissionAndroidObject as JS hands it over.
 */
open class PermissionAndroidObjectJSONObject : UTSJSONObject() {
  lateinit var names: UTSArray<String>
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
