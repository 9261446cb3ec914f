/*
 * Tracks the device position through LocationManager and passes each fix to a single callback,
 * either left as WGS-84 or shifted to GCJ-02, with permission, notification and settings helpers
 * around it. onStartLocs stores its options in module-level globals, checks location permission
 * (and notification permission for background use), may start the foreground service, and then has
 * internalStartUpdates register one shared listener and a GNSS status callback on the main looper.
 * Each fix passes through notifyLocation, which throttles it, caches the raw data in _lastRaw,
 * converts it per _coordType and invokes _callback. internalStop removes the registrations and
 * resets that shared state. The ByJs functions only adapt UTSCallback to these Kotlin callbacks.
 */
package uts.sdk.modules.supGpslocation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.NotificationCompat

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase

/**
 * GPS Location Module — Android implementation
 * LocationManager + Foreground Service
 */

// ===== Global state =====
var _locMgr: LocationManager? = null
/**
 * Receives every delivered fix; set by onStartLocs and set back to null by internalStop or
 * whenever a permission or service step in onStartLocs fails.
 */
var _callback: ((LocationData) -> Unit)? = null

// 前台服务是否已启动
var _serviceRunning: Boolean = false
// 服务停止时是否移除前台通知
var _serviceRemoveNotifOnStop: Boolean = true

// 节流相关
var _throttleMs: Number = 0
/**
 * Date.now() value of the last fix that passed the throttle; 0 means none yet, so the first fix
 * after a start or stop always gets through.
 */
var _throttleLastTs: Number = 0
/**
 * When true, notifyLocation calls internalStop right after the first delivered fix.
 */
var _onlyOnce: Boolean = false

/**
 * Created once by ensureGnssStatusCallback and reused for every register and unregister.
 */
var _gnssCallback: GnssStatus.Callback? = null
/**
 * Set from the return value of registerGnssStatusCallback and cleared by
 * unregisterGnssStatusIfNeeded, so a second register or unregister is skipped.
 */
var _gnssRegistered: Boolean = false
// 无 GNSS 信号数据时的信号等级
val SIGNAL_LEVEL_UNAVAILABLE: Number = -1
/**
 * -1 until the GNSS engine starts, 0 to 4 once satellite data arrives; copied into each
 * LocationData by toLocationData.
 */
var _signalLevel: Number = SIGNAL_LEVEL_UNAVAILABLE
/**
 * Number of satellites reported in the latest GnssStatus, counting those not used in the fix.
 */
var _satelliteCount: Number = 0
/**
 * Number of satellites from the latest GnssStatus that were used in the fix.
 */
var _usedInFixCount: Number = 0
/**
 * Mean carrier-to-noise density of the satellites used in the fix, rounded to one decimal, or 0
 * when none reported a positive value.
 */
var _cn0DbHzAvg: Number = 0

// Foreground notification channel
val NOTIF_CHANNEL_ID: String = "xtf_gpslocation"
/**
 * Shown to the user as the channel name in system notification settings.
 */
val NOTIF_CHANNEL_NAME: String = "GPS Location"
val NOTIF_ID: Number = 21745

/**
 * Default title; onStartLocs replaces it only with a non-empty string and otherwise keeps the
 * value from an earlier start.
 */
var _notifTitle: String = "后台定位"
var _notifContent: String = "正在定位…"
/**
 * Drawable resource name for the small icon; null or unresolvable names fall back to the app icon
 * in resolveSmallIcon.
 */
var _notifResIcon: String? = null

// 回退缓存
var _lastRaw: LocationData? = null

// ===== Coordinate conversion =====
val COORD_TYPE_GCJ02: String = "gcj02"
/**
 * Compared with the lower-cased coordType in normalizeCoordType; every other value selects GCJ-02.
 */
val COORD_TYPE_WGS84: String = "wgs84"
val GCJ_A: Number = 6378245.0
val GCJ_EE: Number = 0.00669342162296594323
/**
 * Used in place of Math.PI in every angle term of the conversion.
 */
val GCJ_PI: Number = 3.14159265358979324

/**
 * Copies all fifteen fields so toOutputLocationData can overwrite lat and lng without changing the
 * raw data cached in _lastRaw.
 */
fun cloneLocationData(data: LocationData): LocationData {
    return LocationData(
        data.lat,
        data.lng,
        data.speed,
        data.altitude,
        data.bearing,
        data.accuracy,
        data.locationType,
        data.signalLevel,
        data.satelliteCount,
        data.usedInFixCount,
        data.cn0DbHzAvg,
        data.province,
        data.city,
        data.district,
        data.address
    )
}

/**
 * Plain longitude/latitude rectangle; points outside it skip conversion, e.g. lng 139.7 is above
 * 137.8347 and is returned unchanged.
 */
fun isOutOfChina(lat: Number, lng: Number): Boolean {
    return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271
}

/**
 * Takes offsets from the reference point (x = lng - 105, y = lat - 35): a polynomial in x and y
 * plus three pairs of sine terms, each pair scaled by 2/3; the result is turned into degrees in
 * wgs84ToGcj02.
 */
fun transformLat(x: Number, y: Number): Number {
    var ret: Number = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
    ret = ret + (20.0 * Math.sin(6.0 * x * GCJ_PI) + 20.0 * Math.sin(2.0 * x * GCJ_PI)) * 2.0 / 3.0
    ret = ret + (20.0 * Math.sin(y * GCJ_PI) + 40.0 * Math.sin(y / 3.0 * GCJ_PI)) * 2.0 / 3.0
    ret = ret + (160.0 * Math.sin(y / 12.0 * GCJ_PI) + 320.0 * Math.sin(y * GCJ_PI / 30.0)) * 2.0 / 3.0
    return ret
}

/**
 * Same structure as transformLat but with a different polynomial and sine terms driven by x only;
 * feeds the longitude offset.
 */
fun transformLng(x: Number, y: Number): Number {
    var ret: Number = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
    ret = ret + (20.0 * Math.sin(6.0 * x * GCJ_PI) + 20.0 * Math.sin(2.0 * x * GCJ_PI)) * 2.0 / 3.0
    ret = ret + (20.0 * Math.sin(x * GCJ_PI) + 40.0 * Math.sin(x / 3.0 * GCJ_PI)) * 2.0 / 3.0
    ret = ret + (150.0 * Math.sin(x / 12.0 * GCJ_PI) + 300.0 * Math.sin(x / 30.0 * GCJ_PI)) * 2.0 / 3.0
    return ret
}

/**
 * Returns the input as is outside the rectangle; otherwise it adds a computed offset to each
 * coordinate, so only GCJ-02 output ever differs from the raw fix.
 */
fun wgs84ToGcj02(lat: Number, lng: Number): CoordPoint {
    if (isOutOfChina(lat, lng)) {
        return CoordPoint(lat, lng)
    }
    // Both helpers receive the same pair, longitude-shifted first, in the order (x, y).
    var dLat: Number = transformLat(lng - 105.0, lat - 35.0)
    var dLng: Number = transformLng(lng - 105.0, lat - 35.0)
    val radLat: Number = lat / 180.0 * GCJ_PI
    var magic: Number = Math.sin(radLat)
    // magic becomes 1 - GCJ_EE * sin²(lat), the latitude-dependent factor that both scale steps
    // below divide by.
    magic = 1 - GCJ_EE * magic * magic
    val sqrtMagic: Number = Math.sqrt(magic)
    // Divides the raw offset by a latitude-dependent arc length per degree, the meridian form with
    // magic^1.5 for latitude and the parallel form with cos(lat) for longitude, giving offsets in
    // degrees.
    dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * GCJ_PI)
    dLng = (dLng * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * GCJ_PI)
    return CoordPoint(lat + dLat, lng + dLng)
}

/**
 * Case-insensitive and defaulting: "WGS84" gives "wgs84", while null, "" or "bd09" all give
 * "gcj02".
 */
fun normalizeCoordType(coordType: String? = null): String {
    if (coordType != null && coordType.length > 0) {
        if (coordType.toLowerCase() == COORD_TYPE_WGS84) {
            return COORD_TYPE_WGS84
        }
    }
    return COORD_TYPE_GCJ02
}

/**
 * Works on a clone in both branches, so the caller's object (often _lastRaw) is never changed.
 */
fun toOutputLocationData(data: LocationData, coordType: String? = null): LocationData {
    val normalizedCoordType = normalizeCoordType(coordType)
    val output = cloneLocationData(data)
    if (normalizedCoordType == COORD_TYPE_WGS84) {
        return output
    }

    val converted = wgs84ToGcj02(output.lat, output.lng)
    output.lat = converted.lat
    output.lng = converted.lng
    return output
}

/**
 * Placeholder sent when no fix can be found: all numbers 0 except signalLevel -1 and empty address
 * strings; it never goes through coordinate conversion.
 */
fun emptyLocation(): LocationData {
    return LocationData(0, 0, 0, 0, 0, 0, 0, SIGNAL_LEVEL_UNAVAILABLE, 0, 0, 0, "", "", "", "")
}

// ===== Helpers =====
fun getContext(): Context? {
    // The application context comes first and the activity is only a fallback, so system services
    // outlive any one activity.
    val ac = UTSAndroid.getAppContext()
    if (ac != null) { return ac }
    val activity = UTSAndroid.getUniActivity()
    if (activity != null) { return activity }
    return null
}

/**
 * Cached in _locMgr after the first successful lookup; returns null only while neither context is
 * available.
 */
fun getLocationManager(): LocationManager? {
    var mgr = _locMgr
    if (mgr != null) { return mgr }
    val ctx = getContext()
    if (ctx == null) { return null }
    mgr = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    _locMgr = mgr
    return mgr
}

fun getNotificationManager(): NotificationManager? {
    val ctx = getContext()
    if (ctx == null) {
        return null
    }
    return ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

/**
 * True only when the device runs Android 13+ and the app targets 13+, the case where
 * POST_NOTIFICATIONS must be granted at runtime.
 */
fun shouldRequestPostNotifications(): Boolean {
    val ctx = getContext()
    if (ctx == null) {
        return false
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return false
    }
    return ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
}

/**
 * Creates the channel before reading it, so the check sees the channel even on first use; a
 * channel the system still returns as null counts as enabled, and only IMPORTANCE_NONE (blocked by
 * the user) counts as disabled.
 */
fun isNotificationChannelEnabled(): Boolean {
    val ctx = getContext()
    val mgr = getNotificationManager()
    if (ctx == null || mgr == null) {
        return false
    }

    try {
        ensureChannel(ctx)
        var channel: NotificationChannel? = mgr.getNotificationChannel(NOTIF_CHANNEL_ID)
        if (channel == null) {
            return true
        }
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Passes only if app notifications are on, POST_NOTIFICATIONS is granted where
 * shouldRequestPostNotifications demands it, and the module's channel is not blocked; any
 * exception yields false.
 */
fun isNotificationAccessEnabled(): Boolean {
    val act = UTSAndroid.getUniActivity()
    val mgr = getNotificationManager()
    if (act == null || mgr == null) {
        return false
    }

    try {
        if (!mgr.areNotificationsEnabled()) {
            return false
        }

        if (shouldRequestPostNotifications()) {
            if (!UTSAndroid.checkSystemPermissionGranted(act, _uA("android.permission.POST_NOTIFICATIONS"))) {
                return false
            }
        }

        return isNotificationChannelEnabled()
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Either precise or approximate location is enough, so a user who grants only approximate location
 * still passes.
 */
fun hasForegroundLocationPermission(): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        return false
    }

    try {
        return UTSAndroid.checkSystemPermissionGranted(act, _uA("android.permission.ACCESS_FINE_LOCATION")) ||
            UTSAndroid.checkSystemPermissionGranted(act, _uA("android.permission.ACCESS_COARSE_LOCATION"))
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Below Android 10 there is no separate background location permission, so it returns true.
 */
fun hasBackgroundLocationPermission(): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        return false
    }

    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }

        return UTSAndroid.checkSystemPermissionGranted(act, _uA("android.permission.ACCESS_BACKGROUND_LOCATION"))
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Scans for either foreground location permission; a match changes how
 * resolvePermissionRequestResult judges success.
 */
fun isForegroundLocationPermissionRequest(perms: UTSArray<String>): Boolean {
    var i: Number = 0
    while (i < perms.length) {
        val perm = perms[i]
        if (perm == "android.permission.ACCESS_FINE_LOCATION" || perm == "android.permission.ACCESS_COARSE_LOCATION") {
            return true
        }
        i = i + 1
    }

    return false
}

/**
 * Called after a permission dialog returns; for location requests success means holding either
 * foreground permission (see hasForegroundLocationPermission), not every entry in perms.
 */
fun resolvePermissionRequestResult(perms: UTSArray<String>): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        return false
    }

    if (isForegroundLocationPermissionRequest(perms)) {
        return hasForegroundLocationPermission()
    }

    try {
        return UTSAndroid.checkSystemPermissionGranted(act, perms)
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Foreground permission is always required; background permission is checked only when background
 * is true.
 */
fun canStartBackgroundLocationTracking(background: Boolean): Boolean {
    if (!hasForegroundLocationPermission()) {
        return false
    }

    return !background || hasBackgroundLocationPermission()
}

/**
 * Default -1 marks "no GNSS data"; onStarted passes 0 to mean "engine running, no satellites yet".
 */
fun resetGnssSignalState(signalLevel: Number = SIGNAL_LEVEL_UNAVAILABLE) {
    _signalLevel = signalLevel
    _satelliteCount = 0
    _usedInFixCount = 0
    _cn0DbHzAvg = 0
}

fun getGnssSignalSnapshot(): GnssSignalSnapshot {
    return GnssSignalSnapshot(
        _signalLevel,
        _satelliteCount,
        _usedInFixCount,
        _cn0DbHzAvg
    )
}

/**
 * Buckets by mean C/N0: no satellites gives 0, >=38 gives 4, >=32 gives 3, >=25 gives 2, any
 * positive mean or satellite in the fix gives 1. Example: 8 satellites with mean 35.0 gives 3.
 */
fun resolveSignalLevel(avgCn0DbHz: Number, satelliteCount: Number, usedInFixCount: Number): Number {
    if (satelliteCount <= 0) {
        return 0
    }

    if (avgCn0DbHz >= 38) {
        return 4
    }

    if (avgCn0DbHz >= 32) {
        return 3
    }

    if (avgCn0DbHz >= 25) {
        return 2
    }

    if (avgCn0DbHz > 0 || usedInFixCount > 0) {
        return 1
    }

    return 0
}

fun updateGnssSignalState(satelliteCount: Number, usedInFixCount: Number, avgCn0DbHz: Number) {
    // Rounds to one decimal, e.g. 33.27 becomes round(332.7) = 333, then 33.3; the level is
    // derived from this rounded value, not the raw mean.
    val normalizedAvgCn0DbHz: Number = if (avgCn0DbHz > 0) { Math.round(avgCn0DbHz * 10) / 10 } else { 0 }
    _satelliteCount = satelliteCount
    _usedInFixCount = usedInFixCount
    _cn0DbHzAvg = normalizedAvgCn0DbHz
    _signalLevel = resolveSignalLevel(normalizedAvgCn0DbHz, satelliteCount, usedInFixCount)
}

/**
 * Only satellites used in the fix with a positive C/N0 enter the mean, while satelliteCount counts
 * all reported. Example: 10 satellites, 3 in the fix at 30, 36 and 0 dB-Hz gives usedInFixCount 3
 * and mean (30+36)/2 = 33, level 3.
 */
fun updateGnssSignalStateFromStatus(status: GnssStatus) {
    val satelliteCount: Int = status.getSatelliteCount()
    var usedInFixCount: Number = 0
    var cn0Sum: Number = 0.0
    var cn0Count: Number = 0

    var index: Int = 0
    while (index < satelliteCount) {
        val usedInFix = status.usedInFix(index)
        if (usedInFix) {
            usedInFixCount = usedInFixCount + 1
        }

        val cn0DbHz: Float = status.getCn0DbHz(index)
        if (usedInFix && cn0DbHz > 0) {
            cn0Sum = cn0Sum + cn0DbHz
            cn0Count = cn0Count + 1
        }

        index = index + 1
    }

    var avgCn0DbHz: Number = 0
    if (cn0Count > 0) {
        avgCn0DbHz = cn0Sum / cn0Count
    }

    updateGnssSignalState(satelliteCount, usedInFixCount, avgCn0DbHz)
}

/**
 * Lazily builds one callback instance and stores it in _gnssCallback, so the same object is later
 * passed to unregisterGnssStatusCallback.
 */
fun ensureGnssStatusCallback(): GnssStatus.Callback? {
    val callback = _gnssCallback
    if (callback != null) {
        return callback
    }

    class UtsGnssStatusCallback : GnssStatus.Callback() {
        override fun onStarted() {
            // Moves from -1 to 0 only when no reading exists yet, so a level already set by
            // satellite data is kept.
            if (_signalLevel < 0) {
                resetGnssSignalState(0)
            }
        }

        override fun onStopped() {
            resetGnssSignalState()
        }

        override fun onFirstFix(ttffMillis: Int) {
        }

        override fun onSatelliteStatusChanged(status: GnssStatus) {
            updateGnssSignalStateFromStatus(status)
        }
    }

    val created = UtsGnssStatusCallback()
    _gnssCallback = created
    return created
}

/**
 * Callbacks run on the main looper, the same thread the location listener uses, so the shared
 * signal globals are written and read on one thread.
 */
fun registerGnssStatusIfNeeded() {
    if (_gnssRegistered) {
        return
    }

    val locMgr = getLocationManager()
    val callback = ensureGnssStatusCallback()
    if (locMgr == null || callback == null) {
        resetGnssSignalState()
        return
    }

    try {
        _gnssRegistered = locMgr.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        if (!_gnssRegistered) {
            resetGnssSignalState()
        }
    } catch (e: Throwable) {
        _gnssRegistered = false
        resetGnssSignalState()
    }
}

/**
 * Clears the registered flag and signal state even when the manager or callback is missing or
 * unregistering throws.
 */
fun unregisterGnssStatusIfNeeded() {
    if (!_gnssRegistered) {
        return
    }

    val locMgr = getLocationManager()
    val callback = _gnssCallback
    if (locMgr == null || callback == null) {
        _gnssRegistered = false
        resetGnssSignalState()
        return
    }

    try {
        locMgr.unregisterGnssStatusCallback(callback)
    } catch (e: Throwable) {
    }

    _gnssRegistered = false
    resetGnssSignalState()
}

// 将 Android Location 转为 LocationData
fun toLocationData(loc: Location): LocationData {
    // 1 for the GPS provider, 2 for network or any other provider.
    val locType: Number = if (loc.getProvider() == LocationManager.GPS_PROVIDER) { 1 } else { 2 }
    // Signal fields are the current snapshot at conversion time, so a last-known location read
    // later carries the present signal, not the one at its fix time.
    val signalSnapshot = getGnssSignalSnapshot()
    return LocationData(
        loc.getLatitude(),
        loc.getLongitude(),
        loc.getSpeed(),
        loc.getAltitude(),
        loc.getBearing(),
        loc.getAccuracy(),
        locType,
        signalSnapshot.signalLevel,
        signalSnapshot.satelliteCount,
        signalSnapshot.usedInFixCount,
        signalSnapshot.cn0DbHzAvg,
        "",
        "",
        "",
        ""
    )
}

// ===== LocationListener =====
var _listener: LocationListener? = null

/**
 * One listener instance is reused, so removeUpdates in internalStop detaches every provider
 * registered with it.
 */
fun ensureListener(): LocationListener {
    var l = _listener
    if (l != null) { return l }
    class UtsLocationListener : LocationListener {
        override fun onLocationChanged(loc: Location) {
            notifyLocation(loc)
        }

        /**
         * Batched fixes go one by one through notifyLocation and throttling; after an only-once
         * stop, later entries still refresh _lastRaw but reach no callback, since _callback is
         * null by then.
         */
        override fun onLocationChanged(locations: List<Location>) {
            val locCount: Int = locations.size
            var i: Int = 0
            while (i < locCount) {
                notifyLocation(locations[i])
                i = i + 1
            }
        }

        override fun onFlushComplete(requestCode: Int) {
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        @Deprecated("Deprecated in API 29")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        }
    }
    l = UtsLocationListener()
    _listener = l
    return l!!
}

fun notifyLocation(loc: Location) {
    // 节流检查
    val now = Date.now()
    // Drops a fix that arrives too soon after the last one. Example: with _throttleMs 2000 and
    // last at 10000, a fix at 11500 is dropped (1500 < 2000) and one at 12100 passes.
    if (_throttleMs > 0 && _throttleLastTs > 0 && now - _throttleLastTs < _throttleMs) {
        return
    }
    _throttleLastTs = now

    // 转换并缓存原始数据（用于 getLastLocations 回退）
    val rawData = toLocationData(loc)
    // Raw WGS-84 data is cached, not converted output, so getLastLocations can convert it to
    // whatever coordType its caller asks for.
    _lastRaw = rawData
    val outputData = toOutputLocationData(rawData, _coordType)

    // 前端直接回调
    val cb = _callback
    if (cb != null) {
        cb(outputData)
    }

    // 单次定位：回调后立即停止
    if (_onlyOnce) {
        // Stops listening and clears the callback but passes fromService=false, so a running
        // foreground service is stopped too.
        internalStop(true)
    }
}

/**
 * Returns the preferred enabled provider, then the other one, or null when both are disabled.
 */
fun chooseProvider(locMgr: LocationManager, preferGps: Boolean): String? {
    val isGpsEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val isNetworkEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    if (preferGps) {
        if (isGpsEnabled) { return LocationManager.GPS_PROVIDER }
        if (isNetworkEnabled) { return LocationManager.NETWORK_PROVIDER }
    } else {
        if (isNetworkEnabled) { return LocationManager.NETWORK_PROVIDER }
        if (isGpsEnabled) { return LocationManager.GPS_PROVIDER }
    }
    return null
}

/**
 * Example: preferGps with both enabled gives [gps, network]; preferGps with GPS off gives
 * [network]; no preference with both enabled gives [network] only.
 */
fun resolveProviders(locMgr: LocationManager, preferGps: Boolean): UTSArray<String> {
    val providers: UTSArray<String> = UTSArray()
    val primaryProvider: String? = chooseProvider(locMgr, preferGps)
    if (primaryProvider != null) {
        providers.push(primaryProvider)

        if (preferGps && primaryProvider == LocationManager.GPS_PROVIDER &&
            locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.push(LocationManager.NETWORK_PROVIDER)
        }
    }
    return providers
}

/**
 * Examples: 0 or -5 gives 1000, 300 gives 1000, 3000 stays 3000, 8000 gives 5000.
 */
fun normalizeRequestTime(timeMs: Number): Number {
    // 采样间隔限制在 1000ms ~ 5000ms
    if (timeMs <= 0) {
        return 1000
    }
    return Math.max(1000, Math.min(timeMs, 5000))
}

// ===== Foreground Service =====
fun ensureChannel(ctx: Context) {
    // Called on every check and notification build; creating a channel whose ID already exists
    // does not reset the user's settings for it.
    val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val ch = NotificationChannel(
        NOTIF_CHANNEL_ID,
        NOTIF_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW
    )
    ch.description = "GPS location background service"
    mgr.createNotificationChannel(ch)
}

/**
 * getIdentifier returns 0 when no drawable has that name, which falls through to the app icon.
 */
fun resolveSmallIcon(ctx: Context, resIcon: String?): Number {
    if (resIcon != null && resIcon.length > 0) {
        val iconId: Number = ctx.getResources().getIdentifier(resIcon, "drawable", ctx.getPackageName())
        if (iconId != 0) {
            return iconId
        }
    }

    return ctx.getApplicationInfo().icon
}

fun buildNotification(ctx: Context): Notification {
    ensureChannel(ctx)
    val intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
    var pi: PendingIntent? = null
    if (intent != null) {
        // Opens the app's launch activity when the notification is tapped; FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val smallIcon = resolveSmallIcon(ctx, _notifResIcon)
    val builder = NotificationCompat.Builder(ctx, NOTIF_CHANNEL_ID)
        .setSmallIcon(smallIcon.toInt())
        .setContentTitle(_notifTitle)
        .setContentText(_notifContent)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
    if (pi != null) { builder.setContentIntent(pi) }
    return builder.build()
}

/**
 * The service is named by a class-name string; _serviceRunning becomes true only when the start
 * call does not throw, and a second call returns true without starting again.
 */
fun startForegroundServiceIfNeeded(): Boolean {
    if (_serviceRunning) { return true }
    val ctx = getContext()
    if (ctx == null) { return false }

    val intent = Intent()
    intent.setClassName(ctx, "uts.sdk.modules.supGpslocation.GpsLocationService")
    try {
        ctx.startForegroundService(intent)
        _serviceRunning = true
    } catch (e: Throwable) {
        _serviceRunning = false
        return false
    }

    return true
}

/**
 * Does nothing unless this module started the service, and marks it stopped after requesting the
 * stop.
 */
fun stopForegroundServiceIfNeeded() {
    val ctx = getContext()
    if (ctx == null) {
        return
    }
    if (!_serviceRunning) {
        return
    }

    val intent = Intent()
    intent.setClassName(ctx, "uts.sdk.modules.supGpslocation.GpsLocationService")
    ctx.stopService(intent)
    _serviceRunning = false
}

// ===== Internal start/stop =====
fun internalStartUpdates(preferGps: Boolean, timeMs: Number, distanceM: Number) {
    val locMgr = getLocationManager()
    if (locMgr == null) { return }
    // GNSS status is registered before providers are resolved, so signal data can start arriving
    // alongside the first fixes.
    registerGnssStatusIfNeeded()
    val providers = resolveProviders(locMgr, preferGps)
    if (providers.length <= 0) {
        return
    }

    val lis = ensureListener()
    val minTime = normalizeRequestTime(timeMs)
    val looper = Looper.getMainLooper()

    var i: Number = 0
    while (i < providers.length) {
        val p = providers[i]
        try {
            // Each provider gets the same minimum interval and distance, with callbacks on the
            // main looper; a provider that throws is skipped and the loop continues.
            locMgr.requestLocationUpdates(p, minTime.toLong(), distanceM.toFloat(), lis, looper)
        } catch (e: Throwable) {
            // 某个 provider 不可用，继续尝试下一个
        }
        i = i + 1
    }
}

/**
 * Resets callback, throttle and only-once state so the next onStartLocs starts fresh;
 * fromService=true skips stopping the service.
 */
fun internalStop(removeNotif: Boolean, fromService: Boolean = false) {
    val locMgr = getLocationManager()
    if (locMgr != null) {
        val listener = _listener
        if (listener != null) {
            try {
                locMgr.removeUpdates(listener)
            } catch (e: Throwable) {
                // 移除监听异常时忽略，继续清理状态
            }
        }
    }
    _callback = null
    _throttleLastTs = 0
    _onlyOnce = false
    _throttleMs = 0
    unregisterGnssStatusIfNeeded()
    // Stored before the service stop below, so the value is already set when stopService is
    // called.
    _serviceRemoveNotifOnStop = removeNotif
    if (!fromService) {
        stopForegroundServiceIfNeeded()
    }
}

// ===== Permission helpers =====
fun requestPermission(perms: UTSArray<String>, cb: (Boolean) -> Unit) {
    // Calls cb exactly once: false with no activity, true at once if already granted, else the
    // outcome of the system dialog.
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        cb(false)
        return
    }

    if (UTSAndroid.checkSystemPermissionGranted(act, perms)) {
        cb(true)
        return
    }

    try {
        UTSAndroid.requestSystemPermission(
            act, perms,
            { _: Boolean, _: UTSArray<String> -> cb(resolvePermissionRequestResult(perms)) },
            { _: Boolean, _: UTSArray<String> -> cb(false) }
        )
    } catch (e: Throwable) {
        cb(false)
    }
}

// ===== Public API =====
fun ensureNotificationPermissionForForegroundService(background: Boolean, cb: (Boolean) -> Unit) {
    // Foreground-only tracking needs no notification, so it succeeds without asking.
    if (!background) {
        cb(true)
        return
    }

    requestNotificationPermission(cb)
}

fun isProviderEnabled(cb: (Boolean) -> Unit) {
    val locMgr = getLocationManager()
    if (locMgr == null) { cb(false); return }
    try {
        val gps = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val net = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // True if either GPS or network is on; other providers are not checked.
        cb(gps || net)
    } catch (e: Throwable) {
        cb(false)
    }
}

fun openLocSetting(cb: (Boolean) -> Unit) {
    val act = UTSAndroid.getUniActivity()
    if (act == null) { cb(false); return }
    try {
        // Reports true once the settings screen is launched, not when the user has changed
        // anything.
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        act.startActivity(intent)
        cb(true)
    } catch (e: Throwable) {
        cb(false)
    }
}

fun openAppPermissionSetting(): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        return false
    }

    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI opens this app's own details page.
        intent.setData(Uri.parse("package:" + act.getPackageName()))
        act.startActivity(intent)
        return true
    } catch (e: Throwable) {
    }

    return false
}

fun openNotificationPermissionSetting(): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        return false
    }

    try {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName())
        // Opens the notification screen at this module's channel.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, NOTIF_CHANNEL_ID)
        act.startActivity(intent)
        return true
    } catch (e: Throwable) {
    }

    // Falls back to the app details page when the notification settings intent cannot be launched.
    return openAppPermissionSetting()
}

fun openAppDetailSetting(cb: (Boolean) -> Unit) {
    cb(openAppPermissionSetting())
}

fun openNotificationSetting(cb: (Boolean) -> Unit) {
    cb(openNotificationPermissionSetting())
}

fun isNotificationPermissionAuthorized(cb: (Boolean) -> Unit) {
    try {
        cb(isNotificationAccessEnabled())
    } catch (e: Throwable) {
        cb(false)
    }
}

fun requestNotificationPermission(cb: (Boolean) -> Unit) {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        cb(false)
        return
    }

    // A fully enabled state answers true with no dialog; below the POST_NOTIFICATIONS runtime case
    // there is nothing to request, so a disabled state answers false.
    if (isNotificationAccessEnabled()) {
        cb(true)
        return
    }

    if (!shouldRequestPostNotifications()) {
        cb(false)
        return
    }

    requestPermission(_uA("android.permission.POST_NOTIFICATIONS")) { granted ->
        if (!granted) {
            cb(false)
            return@requestPermission
        }

        // Granting the permission alone is not enough: the app switch and channel are checked
        // again.
        cb(isNotificationAccessEnabled())
    }
}

fun isBackgroundLocAuthorized(cb: (Boolean) -> Unit) {
    try {
        // The test that background tracking starts behind: either location permission, approximate
        // location alone too, and background location from Android 10.
        cb(canStartBackgroundLocationTracking(true))
    } catch (e: Throwable) {
        cb(false)
    }
}

fun requestBackgroundLocPer(cb: (Boolean) -> Unit) {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        cb(false)
        return
    }

    // Asks for foreground location first; background location can only be requested once one of
    // them is held.
    requestPermission(_uA("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) { ok1 ->
        if (!ok1) {
            cb(false)
            return@requestPermission
        }

        if (shouldRequestPostNotifications()) {
            // Fire-and-forget: the notification result is discarded and cb below does not wait for
            // it.
            requestNotificationPermission({ _: Boolean -> })
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UTSAndroid.checkSystemPermissionGranted(act, _uA("android.permission.ACCESS_BACKGROUND_LOCATION"))) {
                cb(true)
                return@requestPermission
            }

            // On Android 11+ this flow does not show a background request and answers false unless
            // the permission is already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cb(false)
                return@requestPermission
            }

            // Reached only on Android 10, where background location can be requested as a normal
            // runtime permission.
            requestPermission(_uA("android.permission.ACCESS_BACKGROUND_LOCATION")) { ok2 ->
                cb(ok2)
            }
        } else {
            cb(true)
        }
    }
}

// ===== Coordinate type state =====
var _coordType: String = COORD_TYPE_GCJ02

/**
 * Everything up to the permission request runs at once, so options and _callback are in place
 * before any fix can arrive; tracking starts only after the nested permission and service steps
 * succeed.
 */
fun onStartLocs(data: LocData, cb: (LocationData) -> Unit) {
    _callback = cb

    val preferGps = data.gps == true
    val useBackground = data.background == true

    // 解析并记录坐标系类型
    _coordType = normalizeCoordType(data.coordType)

    // 解析通知参数
    val title = data.title
    _notifTitle = if (title != null && title.length > 0) { title } else { _notifTitle }
    val content = data.content
    _notifContent = if (content != null && content.length > 0) { content } else { _notifContent }
    _notifResIcon = data.resIcon

    // 解析节流参数
    _onlyOnce = data.onlyOnce == true
    // The same time value throttles delivery and sets the request interval. Example: time 10000
    // gives a 10000 ms throttle but requests at 5000 ms after normalizeRequestTime; no time gives
    // no throttle and 1000 ms requests.
    val time: Number = if (data.time != null && data.time!! > 0) { data.time!! } else { 0 }
    _throttleMs = time

    // 解析位置更新参数
    val distance: Number = if (data.distance != null && data.distance!! > 0) { data.distance!! } else { 0 }
    val timeMs: Number = if (data.time != null && data.time!! > 0) { data.time!! } else { 1000 }

    // Reset on every start, so a removeNotif value from an earlier stop does not carry over.
    _serviceRemoveNotifOnStop = true

    requestPermission(_uA("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) { fineOk ->
        if (!fineOk) {
            _callback = null
            return@requestPermission
        }

        if (!canStartBackgroundLocationTracking(useBackground)) {
            _callback = null
            return@requestPermission
        }

        ensureNotificationPermissionForForegroundService(useBackground) { notificationPrepared ->
            if (useBackground) {
                // Only background use needs the foreground service; if it cannot start, tracking
                // is not begun and the callback is dropped.
                if (!startForegroundServiceIfNeeded()) {
                    _callback = null
                    return@ensureNotificationPermissionForForegroundService
                }
            }

            internalStartUpdates(preferGps, timeMs, distance)
        }
    }
}

/**
 * Order: cached raw fix, then GPS last-known, then network last-known, then emptyLocation; every
 * path calls cb exactly once.
 */
fun getLastLocations(options: LocationQueryOptions, cb: (LocationData) -> Unit) {
    val normalizedCoordType = normalizeCoordType(options.coordType)
    // 先检查是否有缓存
    val cached = _lastRaw
    if (cached != null) {
        cb(toOutputLocationData(cached, normalizedCoordType))
        return
    }

    val locMgr = getLocationManager()
    if (locMgr == null) { cb(emptyLocation()); return }

    try {
        var loc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (loc != null) {
            val d = toLocationData(loc)
            // A last-known fix found here becomes the cache, so later calls return it without
            // asking the system again.
            _lastRaw = d
            cb(toOutputLocationData(d, normalizedCoordType))
            return
        }
        loc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (loc != null) {
            val d = toLocationData(loc)
            _lastRaw = d
            cb(toOutputLocationData(d, normalizedCoordType))
            return
        }
    } catch (e: Throwable) {
        // 权限不足等异常，忽略并返回空
    }
    cb(emptyLocation())
}

/**
 * Always reports true; failures inside internalStop are absorbed there.
 */
fun stop(removeNotif: Boolean, cb: (Boolean) -> Unit) {
    internalStop(removeNotif, false)
    cb(true)
}

// ===== UTSCallback 版本 =====
fun isProviderEnabledByJs(cb: UTSCallback) {
    // Each ByJs function only wraps a UTSCallback in a Kotlin lambda and forwards the boolean or
    // LocationData unchanged.
    isProviderEnabled({ enabled: Boolean -> cb.invoke(enabled) })
}

fun openLocSettingByJs(cb: UTSCallback) {
    openLocSetting({ opened: Boolean -> cb.invoke(opened) })
}

fun openAppDetailSettingByJs(cb: UTSCallback) {
    openAppDetailSetting({ opened: Boolean -> cb.invoke(opened) })
}

fun openNotificationSettingByJs(cb: UTSCallback) {
    openNotificationSetting({ opened: Boolean -> cb.invoke(opened) })
}

fun isNotificationPermissionAuthorizedByJs(cb: UTSCallback) {
    isNotificationPermissionAuthorized({ authorized: Boolean -> cb.invoke(authorized) })
}

fun requestNotificationPermissionByJs(cb: UTSCallback) {
    requestNotificationPermission({ granted: Boolean -> cb.invoke(granted) })
}

fun isBackgroundLocAuthorizedByJs(cb: UTSCallback) {
    isBackgroundLocAuthorized({ authorized: Boolean -> cb.invoke(authorized) })
}

fun requestBackgroundLocPerByJs(cb: UTSCallback) {
    requestBackgroundLocPer({ granted: Boolean -> cb.invoke(granted) })
}

fun onStartLocsByJs(data: LocDataJSONObject, cb: UTSCallback) {
    // Fields are copied by position into LocData, so this order must match its constructor.
    onStartLocs(LocData(data.gps, data.coordType, data.background, data.title, data.content, data.resIcon, data.time, data.distance, data.onlyOnce), { location: LocationData ->
        cb.invoke(location)
    })
}

fun getLastLocationsByJs(options: LocationQueryOptionsJSONObject, cb: UTSCallback) {
    getLastLocations(LocationQueryOptions(options.coordType), { location: LocationData ->
        cb.invoke(location)
    })
}

fun stopByJs(removeNotif: Boolean, cb: UTSCallback) {
    stop(removeNotif, { stopped: Boolean -> cb.invoke(stopped) })
}
