/*
 * Maps permission names to numeric ids, Android permissions and status strings, so a caller can
 * check one permission or request several. checkPermission passes an id to PermissionHandlerKt and
 * names the returned code. requestPermissions expands names into Android permissions, asks the
 * system once, and rebuilds a status per name from the list the system returns.
 */
package uts.sdk.modules.permissionHandler

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

/**
 * Turns a numeric status code into its name, e.g. 4 gives "permanentlyDenied"; any code outside 0
 * to 5 gives "unknown".
 */
fun permissionStatusName(status: Int): String {
  return when (status) {
    1 -> "granted"
    0 -> "denied"
    4 -> "permanentlyDenied"
    2 -> "restricted"
    3 -> "limited"
    5 -> "provisional"
    else -> "unknown"
  }
}

/**
 * Names that are not recognized, including ones in the wrong letter case, return -1, which
 * checkPermission treats as an error.
 */
fun permissionIdByName(name: String): Int {
  return when (name) {
    "Calendar" -> 0
    "Camera" -> 1
    "Contacts" -> 2
    "Location" -> 3
    "LocationAlways" -> 4
    "LocationWhenInUse" -> 5
    "MediaLibrary" -> 6
    "Microphone" -> 7
    "Phone" -> 8
    "Photos" -> 9
    "PhotosAddOnly" -> 10
    "Reminders" -> 11
    "Sensors" -> 12
    "Sms" -> 13
    "Speech" -> 14
    "Storage" -> 15
    "IgnoreBatteryOptimizations" -> 16
    "Notification" -> 17
    "AccessMediaLocation" -> 18
    "ActivityRecognition" -> 19
    "Unknown" -> 20
    "Bluetooth" -> 21
    "ManageExternalStorage" -> 22
    "SystemAlertWindow" -> 23
    "RequestInstallPackages" -> 24
    "AppTrackingTransparency" -> 25
    "CriticalAlerts" -> 26
    "AccessNotificationPolicy" -> 27
    "BluetoothScan" -> 28
    "BluetoothAdvertise" -> 29
    "BluetoothConnect" -> 30
    "NearbyWifiDevices" -> 31
    "Videos" -> 32
    "Audio" -> 33
    "ScheduleExactAlarm" -> 34
    "SensorsAlways" -> 35
    "CalendarWriteOnly" -> 36
    "CalendarFullAccess" -> 37
    "Assistant" -> 38
    "BackgroundRefresh" -> 39
    else -> -1
  }
}

/**
 * Reports through complete either an error text for an unknown name or the status name. For a
 * known id, both the app context and the activity must be non-null, because !! throws otherwise.
 */
fun checkPermission(permission: String, complete: (res: String) -> Unit): Unit {
  val id = permissionIdByName(permission);
  if (id == -1) {
    complete("unkown permission")
  } else {
    PermissionHandlerKt().checkPermissionStatus(id, UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!, fun(status) {
      complete(permissionStatusName(status))
    })
  }
}

/**
 * Only the listed names map to Android permissions, and every other name yields an empty array,
 * which buildNameMap reports as granted. Media and notification results depend on SDK 33: Photos
 * on SDK 32 asks for READ_EXTERNAL_STORAGE, and Notification below 33 needs nothing.
 */
fun androidPermissionsForName(name: String): UTSArray<String> {
  val sdk = android.os.Build.VERSION.SDK_INT
  return when (name) {
    "Location", "LocationWhenInUse" -> _uA(
      "android.permission.ACCESS_FINE_LOCATION",
      "android.permission.ACCESS_COARSE_LOCATION",
    )
    "Camera" -> _uA("android.permission.CAMERA")
    "Microphone" -> _uA("android.permission.RECORD_AUDIO")
    "Speech" -> _uA("android.permission.RECORD_AUDIO")
    "Photos" -> if (sdk >= 33) _uA("android.permission.READ_MEDIA_IMAGES") else _uA("android.permission.READ_EXTERNAL_STORAGE")
    "Videos" -> if (sdk >= 33) _uA("android.permission.READ_MEDIA_VIDEO") else _uA("android.permission.READ_EXTERNAL_STORAGE")
    "Notification" -> if (sdk >= 33) _uA("android.permission.POST_NOTIFICATIONS") else UTSArray<String>()
    else -> UTSArray<String>()
  }
}

fun listContains(list: UTSArray<String>, value: String): Boolean {
  var i: Number = 0;
  while (i < list.length) {
    if (list[i] == value) {
      return true;
    }
    i++;
  }
  return false;
}

/**
 * A name starts as granted and becomes denied, or permanentlyDenied when doNotAskAgain is set, as
 * soon as one of its Android permissions is missing from the given list. For example, Location
 * with only ACCESS_FINE_LOCATION listed misses ACCESS_COARSE_LOCATION and is denied. Duplicate
 * names overwrite the same key.
 */
fun buildNameMap(names: UTSArray<String>, granted: UTSArray<String>, doNotAskAgain: Boolean): Map<String, String> {
  val out = Map<String, String>();
  var i: Number = 0;
  while (i < names.length) {
    val name = names[i];
    val perms = androidPermissionsForName(name);
    var status = "granted";

    if (perms.length > 0) {

      var j: Number = 0;
      while (j < perms.length) {
        if (!listContains(granted, perms[j])) {
          if (doNotAskAgain) {
            status = "permanentlyDenied";
          } else {
            status = "denied";
          }

          break;
        }
        j++;
      }
    }

    out.set(name, status);
    i++;
  }
  return out;
}

/**
 * Collects the Android permissions of all names without duplicates, so Microphone plus Speech
 * requests RECORD_AUDIO once. Both system callbacks report through success. fail is used for a
 * missing activity (code -1) or an exception while building the map (code -2).
 */
fun requestPermissions(permission: PermissionAndroidObject): Unit {
  val names = permission.names;
  val androidPerms = UTSArray<String>();
  var i: Number = 0;
  while (i < names.length) {
    val per = androidPermissionsForName(names[i]);
    var j: Number = 0;
    while (j < per.length) {
      if (!listContains(androidPerms, per[j])) {
        androidPerms.push(per[j]);
      }
      j++;
    }
    i++;
  }
  // When no name maps to an Android permission, nothing is asked and every name is reported
  // granted.
  if (androidPerms.length == 0) {
    val out = buildNameMap(names, UTSArray<String>(), false);
    permission.success(out);
    return;
  }
  val activity = UTSAndroid.getUniActivity();
  if (activity == null) {
    val err = Map<String, String>();
    err.set("code", "-1");
    err.set("msg", "activity is null");
    permission.fail(err);
    return;
  }
  UTSAndroid.requestSystemPermission(activity, androidPerms, fun(_allRight, granted) {
    try {
      val out = buildNameMap(names, granted, false);
      permission.success(out);
    }
    catch (e: Throwable) {
      val err = Map<String, String>();
      err.set("code", "-2");
      err.set("msg", "success callback exception: " + e);
      permission.fail(err);
    }
  }, fun(doNotAskAgain, deniedList) {
    try {
      val out = buildNameMap(names, deniedList, doNotAskAgain);
      permission.success(out);
    }
    catch (e: Throwable) {
      val err = Map<String, String>();
      err.set("code", "-2");
      err.set("msg", "deny callback exception: " + e);
      permission.fail(err);
    }
  })
}

fun checkPermissionByJs(
  permission: String,
  complete: UTSCallback,
): Unit {
  // the JS callback is wrapped once and the wrapper is cached on the UTSCallback
  if (complete.fnJS == null) {
    complete.fnJS = fun(result: String) {
      complete(result)
    }
  }
  checkPermission(permission, complete.fnJS as (result: String) -> Unit);
}

fun requestPermissionsByJs(
  permission: PermissionAndroidObjectJSONObject,
): Unit {
  // Wraps the script callbacks in typed functions so that requestPermissions can call them with
  // its Map results.
  val nativeArgs = PermissionAndroidObject(
    names = permission.names,
    success = fun(res: Map<String, String>) {
      permission.success(res)
    },
    fail = fun(err: Map<String, String>) {
      permission.fail(err)
    },
  );
  requestPermissions(nativeArgs);
}
