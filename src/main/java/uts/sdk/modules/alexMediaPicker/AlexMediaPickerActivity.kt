package uts.sdk.modules.alexMediaPicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns

import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens the system's picker for one pick session and always ends it with AlexMediaPicker.finish.
 * Options: "mediaType" ("image", the default, "video" or "all") and "multiple" (false by default).
 * Result: {"items":[{"uri","mimeType","size"}]}, mimeType and size only where Android reports them;
 * error code -1 when the picker is cancelled, -2 when it can't be opened or read.
 */
class AlexMediaPickerActivity : Activity() {
    private var session: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = intent.getStringExtra("session") ?: ""
        val options = AlexMediaPicker.options(session)
        // A stale session has nobody waiting for it.
        if (options == null) {
            finish()
            return
        }
        if (savedInstanceState != null) {
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
        when (options.optString("mediaType", "image")) {
            "video" -> intent.setType("video/*")
            "all" -> intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            else -> intent.setType("image/*")
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.optBoolean("multiple", false))
        try {
            startActivityForResult(intent, REQUEST_PICK)
        } catch (e: Exception) {
            end(AlexMediaPicker.error(-2, e.message ?: "No media picker available"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        if (resultCode != RESULT_OK || data == null) {
            end(AlexMediaPicker.error(-1, "Media picker cancelled"))
            return
        }
        try {
            val uris = ArrayList<Uri>()
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            } else if (data.data != null) {
                uris.add(data.data!!)
            }
            val items = JSONArray()
            for (uri in uris) items.put(describe(uri))
            end(JSONObject().put("items", items).toString())
        } catch (e: Exception) {
            end(AlexMediaPicker.error(-2, e.message ?: "Cannot read the picked media"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ending a session twice is ignored, so this only clears one left open.
        if (isFinishing) AlexMediaPicker.finish(session, AlexMediaPicker.error(-1, "Media picker closed"))
    }

    private fun describe(uri: Uri): JSONObject {
        val item = JSONObject().put("uri", uri.toString())
        contentResolver.getType(uri)?.let { item.put("mimeType", it) }
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) item.put("size", cursor.getLong(0))
            }
        } catch (e: Exception) {
        }
        return item
    }

    private fun end(result: String) {
        AlexMediaPicker.finish(session, result)
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 7301
    }
}
