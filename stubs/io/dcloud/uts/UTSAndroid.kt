// Stand-in for the uni-app X host (io.dcloud.uts.UTSAndroid): the host program hands its Activity
// and application context here; the modules read them back and ask it for permissions and threads.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object UTSAndroid {
    private var activity: Activity? = null
    private var appContext: Context? = null

    /** The host's part: the page's Activity (null when none is in front). */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
        if (activity != null) appContext = activity.applicationContext
    }

    /** The host's part: the application context, also when no Activity is there. */
    fun setAppContext(context: Context?) {
        appContext = context?.applicationContext ?: context
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = appContext

    /** The host's part: where the app's own resources lie (default: "www" in the files dir). */
    var resourceRoot: java.io.File? = null

    /** An app resource path such as "static/a.svga" as an absolute file path. */
    fun getResourcePath(path: String): String =
        java.io.File(resourceRoot ?: java.io.File(appContext!!.filesDir, "www"), path.removePrefix("/")).absolutePath

    /** "main" runs on the main looper, any other name ("io") on a background thread. */
    fun getDispatcher(name: String?): UTSDispatcher = if (name == "main") UTSDispatcher.main else UTSDispatcher.io

    /** A content Uri for the file, through the host's file provider. */
    fun getFileProviderUri(file: java.io.File): android.net.Uri? =
        androidx.core.content.FileProvider.getUriForFile(appContext!!, appContext!!.packageName + ".uts.fileprovider", file)

    /** JavaScript's typeof. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "undefined"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    fun checkSystemPermissionGranted(context: Context, permissions: List<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system for the permissions and reports what it grants: success(allRight, granted)
     * when any is granted, else fail(doNotAskAgain, granted), doNotAskAgain when the system will
     * show no rationale for a denied one.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: List<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit,
    ) {
        val missing = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) context.requestPermissions(missing.toTypedArray(), 0x5554)
        UTSDispatcher.main.async({
            val granted = UTSArray(permissions.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            if (granted.isNotEmpty()) {
                success(granted.size == permissions.size, granted)
            } else {
                fail(permissions.any { !context.shouldShowRequestPermissionRationale(it) }, granted)
            }
        })
    }
}

class UTSDispatcher private constructor(private val handler: Handler?) {
    fun async(action: (Any?) -> Unit, param: Any? = null) {
        if (handler != null) handler.post { action(param) } else pool.execute { action(param) }
    }

    companion object {
        private val pool = Executors.newCachedThreadPool { r -> Thread(r, "uts-io").also { it.isDaemon = true } }
        val main by lazy { UTSDispatcher(Handler(Looper.getMainLooper())) }
        val io = UTSDispatcher(null)
    }
}
