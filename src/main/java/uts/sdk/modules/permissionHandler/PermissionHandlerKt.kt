package uts.sdk.modules.permissionHandler

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/**
 * Works out a permission's status (the codes of permissionStatusName) from what Android reports
 * for the Android permissions behind its id.
 */
open class PermissionHandlerKt {

  /**
   * Granted when every Android permission behind the id is granted, or when the id needs none on
   * this device. A denied one that the system showed a rationale for is remembered as asked before;
   * denied again with no rationale left, it is permanently denied.
   */
  fun checkPermissionStatus(id: Int, context: Context, activity: Activity, callback: (Int) -> Unit) {
    val name = namesWithAndroidPermissions.firstOrNull { permissionIdByName(it) == id }
    val perms = if (name == null) listOf() else androidPermissionsForName(name)
    val denied = perms.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (denied.isEmpty()) {
      callback(1)
      return
    }
    val prefs = context.getSharedPreferences("permission_handler", Context.MODE_PRIVATE)
    var permanentlyDenied = false
    for (perm in denied) {
      if (activity.shouldShowRequestPermissionRationale(perm)) {
        prefs.edit().putBoolean(perm, true).apply()
      } else if (prefs.getBoolean(perm, false)) {
        permanentlyDenied = true
      }
    }
    callback(if (permanentlyDenied) 4 else 0)
  }

  private val namesWithAndroidPermissions = listOf(
    "Location", "LocationWhenInUse", "Camera", "Microphone", "Speech", "Photos", "Videos", "Notification",
  )
}
