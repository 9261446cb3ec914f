// Stand-in for the uni-app X host (io.dcloud.uts.UTSAndroid): the host program hands its Activity
// and application context here; the modules read them back and ask it for permissions and threads.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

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
}
