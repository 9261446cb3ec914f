/*
 * Tests the upgrade dialog module end to end against a local HttpServer on a free port, serving
 * two APK files from target and the project's pom.xml as wgt content. show() clears events, opens
 * the dialog through showUpgradeByJs with versionType 1 and version 2.0.0 as defaults a test may
 * override, and parses each callback string into a JSON object in events. Tests start the dialog's
 * action with tap(), wait with TestHost.await for a status or event type, and idle the main looper
 * before checking the UI. The /slow.wgt route stops partway until the slow latch is released, by a
 * test or by tearDown.
 */
package uts.sdk.modules

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.alexAppUpgrade.UpgradeFeature
import uts.sdk.modules.alexAppUpgrade.UpgradeOptionsJSONObject
import uts.sdk.modules.alexAppUpgrade.actionButton
import uts.sdk.modules.alexAppUpgrade.dismissUpgradeByJs
import uts.sdk.modules.alexAppUpgrade.showUpgradeByJs
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AppUpgradeTest {
    private lateinit var activity: Activity
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Counts only /app.apk requests, so a reused download shows as one hit.
     */
    private val apkHits = AtomicInteger()
    /**
     * Holds the /slow.wgt handler after its first 100 bytes; tearDown releases it so that handler
     * thread is not left blocked when the server stops.
     */
    private val slow = CountDownLatch(1)
    /**
     * A synchronized list, and statuses() locks it while filtering, because tests read it while
     * downloads may still be reporting.
     */
    private val events = Collections.synchronizedList(mutableListOf<UTSJSONObject>())

    @Before
    fun setUp() {
        activity = TestHost.activity()
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request reads the file again and sends it whole with its exact length.
        fun serve(path: String, file: String) = server.createContext(path) { ex ->
            if (path == "/app.apk") apkHits.incrementAndGet()
            val bytes = File(file).readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        serve("/app.apk", "target/upgrade-test.apk")
        serve("/other.apk", "target/other-app.apk")
        serve("/update.wgt", "pom.xml")
        server.createContext("/slow.wgt") { ex ->
            val bytes = File("pom.xml").readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            // The first 100 bytes are flushed so the client sees progress, then the handler waits
            // on the latch before sending the rest.
            ex.responseBody.use { it.write(bytes, 0, 100); it.flush(); slow.await(); it.write(bytes, 100, bytes.size - 100) }
        }
        // A cached pool, so a handler blocked on slow does not stop other routes from being
        // served.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() { slow.countDown(); server.stop(0) }

    private fun show(configure: (UpgradeOptionsJSONObject) -> Unit): Dialog {
        events.clear()
        // Each callback argument is a JSON string and is stored parsed; the callback returns null.
        showUpgradeByJs(UpgradeOptionsJSONObject().also { it.versionType = 1; it.version = "2.0.0"; configure(it) }, object : io.dcloud.uts.UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { events.add(JSON.parse(args[0] as String) as UTSJSONObject); return null }
        })
        TestHost.idle()
        // The dialog returned is the newest one Robolectric saw, the one this call opened.
        return ShadowDialog.getLatestDialog()
    }

    private fun statuses() = synchronized(events) { events.filter { it.getString("type") == "status" }.map { it.getString("status") } }
    /**
     * Collects the text of every TextView in the tree, depth first.
     */
    private fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text?.toString())
    private fun click(dialog: Dialog, text: String) {
        // Depth-first search for the first TextView whose text equals the label exactly; the !!
        // fails if none matches.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
        TestHost.idle()
    }
    /**
     * actionButton comes from the module, so it refers to the button of the dialog shown most
     * recently.
     */
    private fun tap() { actionButton!!.performClick() }

    @Test
    fun showsDialogAndCancels() {
        val dialog = show {
            it.title = "New version"
            it.features = _uA(UpgradeFeature(title = "Faster start", desc = "Opens in half the time"))
            it.headerImage = File(activity.cacheDir, "none.png").absolutePath
        }
        assertTrue(dialog.isShowing)
        val shown = texts(dialog.window!!.decorView)
        assertTrue(shown.containsAll(listOf("Faster start", "Opens in half the time")))
        click(dialog, "稍后再说")
        // The cancel label reports only cancelled and closes the dialog.
        assertEquals(listOf("cancelled"), statuses())
        assertFalse(dialog.isShowing)
        // force: no cancel button
        val forced = show { it.force = true }
        // A forced upgrade shows no cancel label.
        assertFalse(texts(forced.window!!.decorView).contains("稍后再说"))
    }

    @Test
    fun downloadsApkHandsItToInstallerAndReusesIt() {
        show { it.apkUrl = "$base/app.apk" }
        tap()
        TestHost.await { statuses().contains("installing") }
        // The APK download reports downloading then installing, and its final progress reaches
        // 100.
        assertEquals(listOf("downloading", "installing"), statuses())
        assertEquals(100, events.last { it.getString("type") == "progress" }.getNumber("percent"))
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer is started with ACTION_VIEW on a content URI for the downloaded file.
        assertEquals("content://uts.sdk.modules.host.alexUpgrade.provider/alex_upgrade/update.apk", install.dataString)
        dismissUpgradeByJs()
        TestHost.idle()
        // the same version and url again: the downloaded apk is installed without a download
        show { it.apkUrl = "$base/app.apk" }
        tap()
        TestHost.await { statuses().contains("installing") }
        // Still one request for /app.apk, and no downloading status on the second run.
        assertEquals(1, apkHits.get())
        assertFalse(statuses().contains("downloading"))
    }

    @Test
    fun jumpOpensStoreOrFails() {
        val dialog = show { it.jump = true; it.jumpUrl = "https://store.example/app" }
        tap()
        TestHost.idle()
        assertEquals(listOf("storeJumped"), statuses())
        // The jump opens jumpUrl and closes the dialog, reporting only storeJumped.
        assertEquals("https://store.example/app", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
        show { it.jump = true; it.jumpUrl = "" }
        tap()
        // An empty jumpUrl reports failed.
        assertEquals(listOf("failed"), statuses())
    }

    @Test
    fun wgtDownloadReportsPathAndCloses() {
        val dialog = show { it.versionType = 2; it.wgtUrl = "$base/update.wgt" }
        tap()
        TestHost.await { events.any { it.getString("type") == "wgtReady" } }
        TestHost.idle()
        val path = events.first { it.getString("type") == "wgtReady" }.getString("path")!!
        // The wgt file at the reported path holds exactly the served pom.xml.
        assertEquals(File("pom.xml").readText(), File(path).readText())
        assertFalse(dialog.isShowing)
        // a download left running under an earlier dialog stops; only the new dialog's reports
        show { it.versionType = 2; it.wgtUrl = "$base/slow.wgt" }
        tap()
        // Waiting for progress means the slow download is stalled mid-body when the new dialog
        // opens.
        TestHost.await { events.any { it.getString("type") == "progress" } }
        show { it.versionType = 2; it.wgtUrl = "$base/update.wgt" }
        tap()
        TestHost.await { events.any { it.getString("type") == "wgtReady" } }
        slow.countDown()
        // After the slow handler is released, the sleep gives the old download time to finish
        // before counting.
        Thread.sleep(300)
        TestHost.idle()
        assertEquals(1, events.count { it.getString("type") == "wgtReady" })
        // One wgtReady in the new dialog's events, and the earlier file still matches pom.xml, so
        // the old download left it intact.
        assertEquals(File("pom.xml").readText(), File(path).readText())
    }

    @Test
    fun failedDownloadOffersRetry() {
        // The server has no /missing.apk context, so the request does not succeed and the download
        // reports failed.
        show { it.apkUrl = "$base/missing.apk" }
        tap()
        TestHost.await { statuses().contains("failed") }
        TestHost.idle()
        assertEquals("重新下载", actionButton!!.text.toString())
        // After the failure the action button shows the retry label and its container is visible.
        assertEquals(View.VISIBLE, (actionButton!!.parent as View).visibility)
        // Port 1 refuses the connection; a wgt download fails that way too.
        show { it.versionType = 2; it.wgtUrl = "http://127.0.0.1:1/refused.wgt" }
        tap()
        TestHost.await { statuses().contains("failed") }
    }

    @Test
    fun dismissReportsClosed() {
        val dialog = show { it.apkUrl = "$base/app.apk" }
        dismissUpgradeByJs()
        TestHost.idle()
        assertEquals(listOf("closed"), statuses())
        assertFalse(dialog.isShowing)
        // No dialog is left showing after dismissal.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing })
    }

    @Test
    fun apkOfAnotherAppIsRefusedAndVersionTypeZeroStartsAtOnce() {
        show { it.apkUrl = "$base/other.apk" }
        tap()
        TestHost.await { statuses().contains("failed") }
        // An APK from another app is refused, and no installer activity is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // versionType 0 starts the wgt download without a tap.
        show { it.versionType = 0; it.wgtUrl = "$base/update.wgt" }
        TestHost.await { events.any { it.getString("type") == "wgtReady" } }
    }
}
