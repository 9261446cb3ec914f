/*
 * Drives the permission-handler module's check and request functions under Robolectric.
 * Permissions are granted or denied on the shadow application, and rationale flags are set on the
 * shadow package manager. check collects the single answer from checkPermissionByJs. request
 * passes the names with success and fail callbacks, idles the main looper and returns which
 * callback fired together with its status map or error map.
 */
package uts.sdk.modules

import android.Manifest
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.permissionHandler.PermissionAndroidObjectJSONObject
import uts.sdk.modules.permissionHandler.checkPermissionByJs
import uts.sdk.modules.permissionHandler.requestPermissionsByJs

@RunWith(RobolectricTestRunner::class)
class PermissionHandlerTest {
    private val calls = mutableListOf<List<Any?>>()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clearing the earlier calls lets single() fail if the check answers more or fewer than once.
     */
    private fun check(name: String): Any? {
        calls.clear()
        checkPermissionByJs(name, TestHost.callback(calls))
        return calls.single()[0]
    }

    /**
     * Returns "success" with a map from name to status, or "fail" with the error map; single()
     * requires exactly one call on the side that fired.
     */
    private fun request(vararg names: String): Pair<String, Map<*, *>> {
        val success = mutableListOf<List<Any?>>()
        val fail = mutableListOf<List<Any?>>()
        requestPermissionsByJs(PermissionAndroidObjectJSONObject().also {
            it.names = _uA(*names)
            it.success = TestHost.callback(success)
            it.fail = TestHost.callback(fail)
        })
        // Idling runs the callbacks posted to the main looper before they are read.
        TestHost.idle()
        return if (success.isNotEmpty()) "success" to success.single()[0] as Map<*, *> else "fail" to fail.single()[0] as Map<*, *>
    }

    @Test
    fun checksOnePermission() {
        TestHost.activity()
        assertEquals("denied", check("Camera"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting CAMERA on the shadow application turns the "Camera" check from denied to
        // granted.
        assertEquals("granted", check("Camera"))
        assertEquals("unkown permission", check("NoSuchPermission"))
    }

    @Test
    fun requestsSeveralPermissions() {
        val activity = TestHost.activity()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (outcome, statuses) = request("Camera", "Microphone")
        assertEquals("success", outcome)
        // Camera was already granted, so only RECORD_AUDIO is requested. Microphone ends up denied
        // because the shadow grants nothing on request.
        assertEquals(mapOf("Camera" to "granted", "Microphone" to "denied"), statuses.toMap())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun statusBranches() {
        TestHost.activity()
        val pm = shadowOf(app.packageManager)
        // denied with a rationale shown, then denied with none left: permanently denied
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        assertEquals("denied", check("Microphone"))
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        assertEquals("permanentlyDenied", check("Microphone"))
        // Location needs both fine and coarse
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Granting coarse location alone still leaves Location denied.
        assertEquals("denied", check("Location"))
        // a name the device needs nothing for, and the name that was misspelt
        assertEquals("granted", check("Contacts"))
        assertEquals("granted", check("CriticalAlerts"))
        // every permission refused with no rationale left: permanently denied
        assertEquals("success" to mapOf("Camera" to "permanentlyDenied"), request("Camera").let { it.first to it.second.toMap() })
    }

    @Test
    fun requestErrorPaths() {
        // nothing to request: granted without a prompt, also with no activity
        UTSAndroid.setUniActivity(null)
        // Contacts needs nothing at runtime here, so it succeeds without an activity.
        assertEquals("success" to mapOf("Contacts" to "granted"), request("Contacts").let { it.first to it.second.toMap() })
        // Camera needs a prompt; with no activity the request goes to fail with code "-1" and a
        // non-empty message.
        val (outcome, err) = request("Camera")
        assertEquals("fail", outcome)
        assertEquals("-1", err["code"])
        assertTrue((err["msg"] as String).isNotEmpty())
    }
}
