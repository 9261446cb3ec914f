package example

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: does the host's part (an Activity handed to UTSAndroid) and calls the modules as a page would. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)

        println("alexAlivcSdk.getAliVcSdkVersionByJs() = " + uts.sdk.modules.alexAlivcSdk.getAliVcSdkVersionByJs())
        println("alexAlivcSdk.ensureAliVcSdkLinkedByJs() = " + uts.sdk.modules.alexAlivcSdk.ensureAliVcSdkLinkedByJs())
        uts.sdk.modules.xWindowGrey.setWindowGreyByJs()
        println("xWindowGrey.setWindowGreyByJs(): decor view layer type = " + activity.window.decorView.layerType)
        uts.sdk.modules.xWindowGrey.removeWindowGreyByJs()
        println("xWindowGrey.removeWindowGreyByJs(): decor view layer type = " + activity.window.decorView.layerType)
    }
}
