/*
 * Opens a media picker screen for one request at a time and returns its result to the caller as a
 * JSON string. pick stores the parsed options and callback under a random session id, then
 * launches AlexMediaPickerActivity with that id. options and finish act only on the current
 * session id, so a stale id reads null or does nothing.
 */
package uts.sdk.modules.alexMediaPicker

import android.app.Activity
import android.content.Intent

import io.dcloud.uts.UTSAndroid

import java.util.UUID

import org.json.JSONObject

class AlexMediaPicker {
    companion object {
        private data class Request(
            val id: String,
            val options: JSONObject,
            val complete: (String) -> Unit
        )

        // Only one picker session can be open at a time.
        private var pending: Request? = null

        @JvmStatic
        fun pick(options: String, complete: (String) -> Unit) {
            val activity: Activity? = UTSAndroid.getUniActivity()
            if (activity == null) {
                complete(error(-2, "App activity is unavailable"))
                return
            }
            // Both the busy check and the setting of pending happen inside this UI-thread block,
            // so calls to pick are handled one after another.
            activity.runOnUiThread {
                if (pending != null) {
                    complete(error(-2, "Another media picker is active"))
                    return@runOnUiThread
                }
                var id = ""
                try {
                    val request = Request(UUID.randomUUID().toString(), JSONObject(options), complete)
                    id = request.id
                    pending = request
                    activity.startActivity(
                        Intent(activity, AlexMediaPickerActivity::class.java)
                            .putExtra("session", id)
                    )
                } catch (e: Exception) {
                    // id stays empty if parsing the options throws, so the error goes straight to
                    // complete; once pending is set, finish clears it so later picks are not
                    // blocked.
                    if (id.isNotEmpty()) {
                        finish(id, error(-2, e.message ?: "Cannot open media picker"))
                    } else {
                        complete(error(-2, e.message ?: "Invalid picker options"))
                    }
                }
            }
        }

        internal fun options(id: String) = pending?.takeIf { it.id == id }?.options

        internal fun finish(id: String, result: String) {
            // Clearing pending before the callback means each request completes at most once.
            val request = pending?.takeIf { it.id == id } ?: return
            pending = null
            request.complete(result)
        }

        /**
         * For example, error(-2, "x") gives {"code":-2,"message":"x"}.
         */
        internal fun error(code: Int, message: String): String =
            JSONObject().put("code", code).put("message", message).toString()
    }
}
