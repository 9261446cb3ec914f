/*
 * Checks two small modules under Robolectric. The window grey module is judged by the colour
 * matrix on the decor view's hardware layer paint, read after turning grey on and again after
 * turning it off. The Alivc SDK module is judged by the version string it reports and by its link
 * check answering true.
 */
package uts.sdk.modules

import android.app.Activity
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BasicModulesTest {
    /**
     * Builds the 20-entry matrix that ColorMatrix.setSaturation gives, so the expected values come
     * from Android's own class: 0f is full grey and 1f is the identity matrix.
     */
    private fun saturationMatrix(s: Float) = ColorMatrix().also { it.setSaturation(s) }.array

    @Test
    fun windowTurnsGreyAndBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The Robolectric activity is registered as the uni activity before any grey call is made.
        UTSAndroid.setUniActivity(activity)
        val decor = activity.window.decorView
        fun layerMatrix(): FloatArray {
            assertEquals(View.LAYER_TYPE_HARDWARE, decor.layerType)
            // mLayerPaint is the View's private field holding the paint given to setLayerType;
            // View has no public getter for it, hence the reflection.
            val paint = ReflectionHelpers.getField<Paint>(decor, "mLayerPaint")
            return ColorMatrix().also { (paint.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) }.array
        }
        uts.sdk.modules.xWindowGrey.setWindowGreyByJs()
        // A delta of 0 demands that every one of the 20 entries matches exactly.
        assertArrayEquals(saturationMatrix(0f), layerMatrix(), 0f)
        uts.sdk.modules.xWindowGrey.removeWindowGreyByJs()
        assertArrayEquals(saturationMatrix(1f), layerMatrix(), 0f)
    }

    @Test
    fun alivcSdkReportsMarkerAndLinked() {
        assertEquals("android-native-dependency", uts.sdk.modules.alexAlivcSdk.getAliVcSdkVersionByJs())
        assertTrue(uts.sdk.modules.alexAlivcSdk.ensureAliVcSdkLinkedByJs())
    }
}
