/*
 * Drives the push module's JS-facing functions under Robolectric and checks their effects on
 * Android services and on stubbed SDK classes such as PushServer, VendorChannels and
 * AliyunPushNative. Success and failure callbacks from TestHost.callback collect their argument
 * lists into ok and err, so a test usually calls a function and then reads the first argument of
 * the newest ok entry. Account, alias and tag calls run after start(), which idles the main looper
 * so the init result has arrived. Taps and deliveries with no click callback set are held, and
 * setCallbacksByJs hands them over when it supplies one.
 */
package uts.sdk.modules

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.alibaba.sdk.android.push.PushServer
import com.alibaba.sdk.android.push.register.VendorChannels
import io.dcloud.uniapp.HostPageActivity
import io.dcloud.uniapp.IUniError
import io.dcloud.uniplugin.AliyunPushLocalNotificationActivity
import io.dcloud.uniplugin.AliyunPushNative
import io.dcloud.uniplugin.AliyunPushPopupActivity
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.alicloudPush.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlicloudPushTest {
    private lateinit var activity: Activity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Argument lists from every success callback in order; last() reads the first argument of the
     * newest one, so it throws if nothing has succeeded yet.
     */
    private val ok = mutableListOf<List<Any?>>()
    /**
     * Argument lists from failure callbacks; accountAliasAndTags asserts it stays empty, and
     * errorPaths reads codes from it.
     */
    private val err = mutableListOf<List<Any?>>()
    /**
     * A new callback object on each call, each appending to the shared ok or err list, so several
     * calls in a row can share the two lists.
     */
    private fun s() = TestHost.callback(ok)
    private fun f() = TestHost.callback(err)
    private fun last() = ok.last()[0]

    @Before
    fun setUp() {
        activity = TestHost.activity()
        // These callbacks live on AliyunPushNative rather than on the test instance, so a value
        // left by an earlier test would otherwise still be set when the next one starts.
        AliyunPushNative.msgBeforeCallback = null
        AliyunPushNative.onNotificationClickCallback = null
    }

    /**
     * The defaults give a non-empty key; errorPaths passes an empty appKey to reach the failure
     * path. Idling two simulated seconds runs posted main-thread work, so the init callback has
     * fired before the caller reads ok.
     */
    private fun start(appKey: String = "333", appSecret: String = "secret") {
        startByJs(appKey, appSecret, s(), f())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun startGivesDeviceIdThatCanBeCopied() {
        start()
        val result = last() as PushInitResult
        // The device id must be 32 characters of lowercase letters and digits, and getDeviceIdByJs
        // must return the same value afterwards.
        assertTrue(result.deviceId.matches(Regex("[a-z0-9]{32}")))
        assertEquals(result.deviceId, getDeviceIdByJs())
        // Copying returns true and puts the id into the first item of the system clipboard's
        // primary clip.
        assertTrue(copyTextByJs(result.deviceId))
        assertEquals(result.deviceId, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun vendorChannelRegistersWithItsKeys() {
        // With both keys, xiaomi registers them in order, appId first. Below, oppo with only an
        // appKey and the unknown nokia with null options both leave no entry.
        initVendorChannelByJs("xiaomi", _uO("appId" to "2882", "appKey" to "5551"))
        assertEquals(listOf("2882", "5551"), VendorChannels.registered["xiaomi"])
        initVendorChannelByJs("oppo", _uO("appKey" to "k"))
        initVendorChannelByJs("nokia", null)
        assertFalse(VendorChannels.registered.containsKey("oppo"))
        assertFalse(VendorChannels.registered.containsKey("nokia"))
    }

    @Test
    fun accountAliasAndTags() {
        start()
        bindAccountByJs("alex", s(), f())
        listAccountByJs(s(), f())
        assertEquals("alex", (last() as ListAccountResult).account)
        unbindAccountByJs(s(), f())
        listAccountByJs(s(), f())
        assertNull((last() as ListAccountResult).account)
        // a1 and a2 are added, then a1 is removed, so the list that follows holds only a2.
        addAliasByJs("a1", s(), f()); addAliasByJs("a2", s(), f()); removeAliasByJs("a1", s(), f())
        listAliasesByJs(s(), f())
        assertEquals(listOf("a2"), (last() as ListAliasResult).aliases.toList())
        // Device tags vip and beta plus gold bound through bindTagByJs with type 1, minus beta,
        // leave gold and vip, expected in that order from both list calls.
        bindDeviceTagByJs(_uA("vip", "beta"), s(), f())
        bindTagByJs(_uA("gold"), 1, null, s(), f())
        unbindDeviceTagByJs(_uA("beta"), s(), f())
        listDeviceTagsByJs(s(), f())
        assertEquals(listOf("gold", "vip"), (last() as ListTagsResult).tags.toList())
        listTagsByJs(1, null, s(), f())
        assertEquals(listOf("gold", "vip"), (last() as ListTagsResult).tags.toList())
        assertTrue(err.isEmpty())
    }

    @Test
    fun badgeChannelsAndSettings() {
        setBadgeNumByJs(3, s(), f())
        syncBadgeNumByJs(3, s(), f())
        // Each badge call reports one success, so ok holds exactly two entries at this point.
        assertEquals(2, ok.size)
        // Importance 4 with every optional argument null; the channel must exist in
        // NotificationManager with the given description.
        createChannelByJs("news", "News", "Breaking news", 4, null, null, null, null, null, null, null, null, null, null, s(), f())
        assertEquals("success", (last() as Response).result)
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("news")
        assertEquals("Breaking news", channel.description)
        assertTrue(isNotificationEnabledByJs("news"))
        goNotificationSettingsByJs("news")
        // The settings page may be started from the activity or from the application context, so
        // both shadows are checked.
        val settings = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("news", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun localNotificationTapIsStashedUntilCallbacksThenCleared() {
        // notifyId 7 is the id the notification is looked up by; the payload is a JSON string that
        // comes back to the click callback as the extra object.
        showLocalNotificationByJs(_uO("title" to "Hi", "content" to "Order shipped", "notifyId" to 7, "payload" to "{\"order\":\"42\"}"), s(), f())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).getNotification(7)
        // The PendingIntent's saved intent is what a tap would send; building the activity with it
        // stands in for the tap.
        val tap = shadowOf(shown.contentIntent).savedIntent
        val page = Robolectric.buildActivity(AliyunPushLocalNotificationActivity::class.java, tap).setup().get()
        // the tap opens the launcher page, bringing its task forward
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(HostPageActivity::class.java.name, opened.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.flags)
        val clicks = mutableListOf<List<Any?>>()
        // No click callback existed at tap time, so the tap was held; setting one delivers it at
        // once, as a single entry.
        setCallbacksByJs(null, null, TestHost.callback(clicks), null)
        val message = clicks.single()[0] as UTSJSONObject
        assertEquals("Order shipped", message.getString("content"))
        assertEquals("42", message.getJSON("extra")!!.getString("order"))
        // After delivery the held message on AliyunPushNative is null, so a later setCallbacksByJs
        // does not replay it.
        assertNull(AliyunPushNative.msgBeforeCallback)
        // with a callback set, a tap reaches it at once
        Robolectric.buildActivity(AliyunPushLocalNotificationActivity::class.java, tap).setup()
        assertEquals(2, clicks.size)
        clearLocalNotificationsByJs(s(), f())
        // Clearing local notifications leaves none in the manager, including id 7.
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun callbacksReceiveDeliveredMessageNotificationAndRemoval() {
        val heard = mutableListOf<List<Any?>>()
        // The first, second and fourth callbacks all append to heard, so after idling its entries
        // are the message, the notification and the removal, in that order.
        setCallbacksByJs(TestHost.callback(heard), TestHost.callback(heard), null, TestHost.callback(heard))
        PushServer.deliverMessage(app, "m1", "Sync", "payload-1")
        PushServer.deliverNotification(app, "Sale", "50% off", mapOf("openType" to "1"))
        PushServer.removeNotification(app, "n9")
        TestHost.idle()
        // The message's content is its payload, not the title.
        assertEquals("payload-1", (heard[0][0] as UTSJSONObject).getString("content"))
        assertEquals("50% off", (heard[1][0] as UTSJSONObject).getString("content"))
        assertEquals("n9", heard[2][0])
    }

    @Test
    fun deliveredNotificationTapReachesClickCallbackAndIsHeldUntilOne() {
        // Tapped with no click callback set, so the message is held until one is.
        PushServer.tapNotification(app, "Sale", "50% off", mapOf("messageId" to "n1", "openType" to "2", "openUrl" to "https://example.com/sale"))
        TestHost.idle()
        val clicks = mutableListOf<List<Any?>>()
        setCallbacksByJs(null, null, TestHost.callback(clicks), null)
        val held = clicks.single()[0] as UTSJSONObject
        assertEquals(listOf("n1", "Sale", "50% off", "https://example.com/sale"), listOf("messageId", "title", "content", "openUrl").map { held.getString(it) })
        // The openType extra is a string "2" but arrives as the number 2.
        assertEquals(2, held.getNumber("openType"))
        // With a callback now set, a later tap with empty extras reaches it directly after idling.
        PushServer.tapNotification(app, "Later", "", emptyMap())
        TestHost.idle()
        assertEquals("Later", (clicks.last()[0] as UTSJSONObject).getString("title"))
    }

    @Test
    fun popupActivityOpensByOpenType() {
        // Builds the popup with fixed title and summary and the given extraMap JSON; the popup
        // must finish itself, and the helper returns the intent it started, if any.
        fun open(extra: String): Intent? {
            val popup = Robolectric.buildActivity(AliyunPushPopupActivity::class.java,
                Intent().putExtra("title", "T").putExtra("summary", "S").putExtra("extraMap", extra)).setup().get()
            assertTrue(popup.isFinishing)
            return shadowOf(popup).nextStartedActivity
        }
        // openType 2 opens openUrl as the intent's data.
        assertEquals("https://example.com/p", open("""{"openType":"2","openUrl":"https://example.com/p"}""")!!.dataString)
        // openType 3 targets the named activity and passes the remaining extras, such as id, as
        // string extras.
        val named = open("""{"openType":"3","openActivity":"com.example.Detail","id":"5"}""")!!
        assertEquals("com.example.Detail", named.component!!.className)
        assertEquals("5", named.getStringExtra("id"))
        // an openType 3 with no activity falls back to the launcher page
        assertEquals(HostPageActivity::class.java.name, open("""{"openType":"3"}""")!!.component!!.className)
    }

    @Test
    fun errorPaths() {
        start(appKey = "")
        // An empty appKey fails once with code 10001 and no success.
        assertEquals(10001, (err.single()[0] as IUniError).errCode)
        showLocalNotificationByJs(_uO("title" to "No content"), s(), f())
        // A local notification with a title but no content fails with 10002 under the aliyun-push
        // subject.
        assertEquals(10002, (err.last()[0] as IUniError).errCode)
        assertEquals("aliyun-push", (err.last()[0] as IUniError).errSubject)
    }
}
