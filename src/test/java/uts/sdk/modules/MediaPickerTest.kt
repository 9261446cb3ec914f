/*
 * Tests the picker's round trip. AlexMediaPicker.pick starts AlexMediaPickerActivity, which asks
 * the system for media with an activity-for-result request. The test answers that request with
 * URIs from the Media provider and reads the JSON string passed to the pick callback. Media
 * derives the type and size of each URI from its last path segment, so expected items are known in
 * advance. setUp clears the picker's static pending field and registers the provider under the
 * "media.test" authority.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.alexMediaPicker.AlexMediaPicker
import uts.sdk.modules.alexMediaPicker.AlexMediaPickerActivity

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
    /** The device's media: what the system picker hands back. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * A last segment starting with "v" is video/mp4; anything else is image/png.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.startsWith("v")) "video/mp4" else "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).also { it.addRow(arrayOf(uri.lastPathSegment!!.length * 100L)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val results = mutableListOf<String>()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = TestHost.activity()
        // a session a former test left open would outlive its device
        org.robolectric.util.ReflectionHelpers.setStaticField(AlexMediaPicker::class.java, "pending", null)
        Robolectric.setupContentProvider(Media::class.java, "media.test")
    }

    /** pick as a caller does; returns the picker activity the host started. */
    private fun pick(options: String): Activity {
        AlexMediaPicker.pick(options) { results.add(it) }
        val started = shadowOf(host).nextStartedActivity
        assertEquals(AlexMediaPickerActivity::class.java.name, started.component!!.className)
        // Building the activity from the intent the host started gives it the extras that pick put
        // there.
        return Robolectric.buildActivity(AlexMediaPickerActivity::class.java, started).setup().get()
    }

    private fun answer(picker: Activity, resultCode: Int, data: Intent?): Intent {
        // The picker's own request to the system is answered with receiveResult, which delivers it
        // as the activity's result. The asked intent is returned so tests can check its type and
        // extras.
        val request = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(request.intent, resultCode, data)
        return request.intent
    }

    @Test
    fun picksOneImage() {
        val picker = pick("{}")
        val asked = answer(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.test/img1")))
        // Default options ask for images only, with single selection. The result has one item
        // whose size is 400, and the picker finishes.
        assertEquals("image/*", asked.type)
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val item = JSONObject(results.single()).getJSONArray("items").getJSONObject(0)
        assertEquals("content://media.test/img1", item.getString("uri"))
        assertEquals("image/png", item.getString("mimeType"))
        assertEquals(400, item.getLong("size"))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun picksSeveralItems() {
        val picker = pick("""{"mediaType":"all","multiple":true}""")
        val clip = ClipData.newRawUri("", Uri.parse("content://media.test/img1"))
        clip.addItem(ClipData.Item(Uri.parse("content://media.test/vid22")))
        val asked = answer(picker, Activity.RESULT_OK, Intent().also { it.clipData = clip })
        // mediaType "all" lists both MIME types in EXTRA_MIME_TYPES. Both clip items come back in
        // order, and the second is the video.
        assertEquals(listOf("image/*", "video/*"), asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val items = JSONObject(results.single()).getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals("video/mp4", items.getJSONObject(1).getString("mimeType"))
    }

    @Test
    fun cancelReportsErrorAndAllowsANewPick() {
        // A cancelled request reports code -1 and ends the session, so the next pick opens
        // normally.
        answer(pick("""{"mediaType":"video"}"""), Activity.RESULT_CANCELED, null)
        assertEquals(-1, JSONObject(results.single()).getInt("code"))
        answer(pick("{}"), Activity.RESULT_OK, Intent().setData(Uri.parse("content://media.test/img2")))
        assertEquals(2, results.size)
    }

    @Test
    fun secondPickOrNoActivityGetsMinusTwo() {
        pick("{}")
        // A pick made while another is still open is answered at once with -2.
        AlexMediaPicker.pick("{}") { results.add(it) }
        assertEquals(-2, JSONObject(results.single()).getInt("code"))
        // Without a uni activity the pick also answers -2.
        UTSAndroid.setUniActivity(null)
        AlexMediaPicker.pick("{}") { results.add(it) }
        assertEquals(-2, JSONObject(results[1]).getInt("code"))
    }

    @Test
    fun errorPaths() {
        // invalid options JSON: nothing opens, -2
        AlexMediaPicker.pick("not json") { results.add(it) }
        assertEquals(-2, JSONObject(results.single()).getInt("code"))
        // a stale session: the activity finishes at once and opens no picker
        val stale = Robolectric.buildActivity(AlexMediaPickerActivity::class.java, Intent(host, AlexMediaPickerActivity::class.java).putExtra("session", "old")).setup().get()
        assertTrue(stale.isFinishing)
        assertEquals(null, shadowOf(stale).nextStartedActivityForResult)
        assertEquals(1, results.size)
    }
}
