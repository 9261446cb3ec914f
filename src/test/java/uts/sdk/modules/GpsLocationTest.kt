/*
 * Exercises the supGpslocation module's top-level functions against Robolectric's LocationManager.
 * Tracking starts through onStartLocsByJs, fixes are injected with simulateLocation, and each
 * callback's argument list is collected for assertions. The module keeps its state in top-level
 * variables, so setUp stops it and clears them before every test, then enables GPS with fine and
 * coarse permission granted. Further tests cover the last known location, the permission and
 * settings calls, the foreground service for background tracking, and the conversion, throttle and
 * signal-level helpers.
 */
package uts.sdk.modules

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.supGpslocation.*

@RunWith(RobolectricTestRunner::class)
class GpsLocationTest {
    // Getters rather than stored values, so they always resolve through the current test's
    // application.
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // fixes gets every tracking callback's arguments. answers holds the reply to one call made
    // through answer.
    private val fixes = mutableListOf<List<Any?>>()
    private val answers = mutableListOf<List<Any?>>()

    @Before
    fun setUp() {
        TestHost.activity()
        // module state outlives a test: start each from a stopped module on this test's device
        internalStop(true)
        _locMgr = null
        _lastRaw = null
        _serviceRunning = false
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // The accuracy of 5 is what the delivered accuracy is checked against. The time defaults to
    // now and can be overridden. Idling runs the callback before fix returns.
    private fun fix(lat: Double, lng: Double, time: Long = System.currentTimeMillis()) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = lat; it.longitude = lng; it.accuracy = 5f; it.time = time })
        TestHost.idle()
    }

    private fun start(configure: (LocDataJSONObject) -> Unit = {}) {
        // gps is set before configure runs, so a test can add options or override it.
        onStartLocsByJs(LocDataJSONObject().also { it.gps = true; configure(it) }, TestHost.callback(fixes))
        TestHost.idle()
    }

    // Clears answers, makes the call and idles. single() then fails unless the callback ran
    // exactly once, and the result is its first argument.
    private fun answer(call: (io.dcloud.uts.UTSCallback) -> Unit): Any? {
        answers.clear()
        call(TestHost.callback(answers))
        TestHost.idle()
        return answers.single()[0]
    }

    @Test
    fun startTrackingDeliversConvertedFixes() {
        start()
        fix(39.9, 116.4)
        val data = fixes.single()[0] as LocationData
        // By default the delivered latitude equals the converted value and differs from the raw
        // 39.9 by more than 1e-4. A GPS fix is expected to carry locationType 1.
        val expected = wgs84ToGcj02(39.9, 116.4)
        assertEquals(expected.lat.toDouble(), data.lat.toDouble(), 1e-9)
        assertNotEquals(39.9, data.lat.toDouble(), 1e-4)
        assertEquals(1, data.locationType)
        assertEquals(5.0, data.accuracy.toDouble(), 1e-6)
        stopByJs(true, TestHost.callback(answers))
        // With coordType "WGS84" the raw latitude comes back unchanged.
        start { it.coordType = "WGS84" }
        fix(39.9, 116.4)
        assertEquals(39.9, (fixes.last()[0] as LocationData).lat.toDouble(), 1e-9)
    }

    @Test
    fun backgroundTrackingStartsForegroundService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        start { it.background = true; it.title = "Tracking"; it.content = "Your route is recorded" }
        // Background tracking must start GpsLocationService. Building it from that same intent
        // runs onStartCommand, whose foreground notification carries the title and content in its
        // android.title and android.text extras.
        val started = shadowOf(app).nextStartedService
        assertEquals(GpsLocationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(GpsLocationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Tracking", notification.extras.getString("android.title"))
        assertEquals("Your route is recorded", notification.extras.getString("android.text"))
        stopByJs(true, TestHost.callback(answers))
        assertEquals(GpsLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun lastLocationFromCacheSystemOrEmpty() {
        // With nothing cached and nothing on the device, the answer is a LocationData with
        // locationType 0.
        val none = answer { getLastLocationsByJs(LocationQueryOptionsJSONObject(), it) } as LocationData
        assertEquals(0, none.locationType)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also { it.latitude = 48.85; it.longitude = 2.35 })
        // A network fix known to the LocationManager is returned with its coordinates and
        // locationType 2.
        val system = answer { getLastLocationsByJs(LocationQueryOptionsJSONObject(), it) } as LocationData
        assertEquals(48.85, system.lat.toDouble(), 1e-9)
        assertEquals(2, system.locationType)
        start()
        fix(31.23, 121.47)
        // After tracking has delivered a fix, lowercase "wgs84" is accepted and the cached raw
        // latitude 31.23 is returned.
        val cached = answer { getLastLocationsByJs(LocationQueryOptionsJSONObject().also { it.coordType = "wgs84" }, it) } as LocationData
        assertEquals(31.23, cached.lat.toDouble(), 1e-9)
    }

    @Test
    fun stopEndsDelivery() {
        start()
        fix(39.9, 116.4)
        assertEquals(true, answer { stopByJs(true, it) })
        // A fix after the stop must not reach the callback, so the count stays at 1.
        fix(39.91, 116.41)
        assertEquals(1, fixes.size)
    }

    @Test
    fun providerStateAndSettingsScreens() {
        assertEquals(true, answer { isProviderEnabledByJs(it) })
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Enabled means GPS or network: the answer turns false only after both are switched off.
        assertEquals(false, answer { isProviderEnabledByJs(it) })
        val activity = io.dcloud.uts.UTSAndroid.getUniActivity()!!
        // Each settings call must answer true and start an activity on the uni activity; that
        // intent is returned for checking.
        fun opened(call: (io.dcloud.uts.UTSCallback) -> Unit): Intent { assertEquals(true, answer(call)); return shadowOf(activity).nextStartedActivity }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened { openLocSettingByJs(it) }.action)
        assertEquals("package:" + app.packageName, opened { openAppDetailSettingByJs(it) }.dataString)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened { openNotificationSettingByJs(it) }.action)
    }

    @Test
    fun notificationAndBackgroundLocationPermissions() {
        assertEquals(false, answer { isNotificationPermissionAuthorizedByJs(it) })
        // Without the grant the request answers false, and after it is granted it answers true.
        // The background-location pair below follows the same pattern.
        assertEquals(false, answer { requestNotificationPermissionByJs(it) })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, answer { requestNotificationPermissionByJs(it) })
        assertEquals(true, answer { isNotificationPermissionAuthorizedByJs(it) })
        assertEquals(false, answer { isBackgroundLocAuthorizedByJs(it) })
        assertEquals(false, answer { requestBackgroundLocPerByJs(it) })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, answer { isBackgroundLocAuthorizedByJs(it) })
        assertEquals(true, answer { requestBackgroundLocPerByJs(it) })
        // approximate location alone, with background location, is authorized too
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is denied here, yet coarse plus background location still counts as
        // authorized.
        assertEquals(true, answer { isBackgroundLocAuthorizedByJs(it) })
    }

    @Test
    fun conversionThrottleOnceAndSignalRules() {
        // inside China the point moves by a few hundred metres; outside it stays
        val beijing = wgs84ToGcj02(39.9, 116.4)
        // The asserted shift for Beijing is to about 39.9014 and 116.4062 within 1e-3. Paris must
        // come back exactly, with a delta of 0.
        assertEquals(39.9014, beijing.lat.toDouble(), 1e-3)
        assertEquals(116.4062, beijing.lng.toDouble(), 1e-3)
        val paris = wgs84ToGcj02(48.85, 2.35)
        assertEquals(48.85, paris.lat.toDouble(), 0.0)
        assertEquals(2.35, paris.lng.toDouble(), 0.0)
        // throttle: fixes closer than `time` apart are dropped
        start { it.time = 60000 }
        // Both fixes take the current time, so they fall within the 60000 window and the second is
        // dropped.
        fix(39.9, 116.4)
        fix(39.91, 116.41)
        assertEquals(1, fixes.size)
        stopByJs(true, TestHost.callback(answers))
        // once only: the first fix stops tracking
        start { it.onlyOnce = true }
        fix(39.9, 116.4)
        fix(39.92, 116.42)
        assertEquals(2, fixes.size)
        // signal level thresholds, with the average rounded to 0.1
        assertEquals(0, resolveSignalLevel(40, 0, 0))
        assertEquals(4, resolveSignalLevel(38, 8, 6))
        assertEquals(3, resolveSignalLevel(32, 8, 6))
        assertEquals(2, resolveSignalLevel(25, 8, 6))
        assertEquals(1, resolveSignalLevel(0, 3, 3))
        assertEquals(0, resolveSignalLevel(0, 3, 0))
        // 37.96 rounds to 38.0 and resolves to level 4, and 33.46 rounds to 33.5. The reset
        // afterwards clears module-level state that later tests would otherwise see.
        updateGnssSignalState(9, 7, 37.96)
        assertEquals(38, getGnssSignalSnapshot().cn0DbHzAvg)
        assertEquals(4, getGnssSignalSnapshot().signalLevel)
        updateGnssSignalState(9, 7, 33.46)
        assertEquals(33.5, getGnssSignalSnapshot().cn0DbHzAvg.toDouble(), 0.0)
        resetGnssSignalState()
    }
}
