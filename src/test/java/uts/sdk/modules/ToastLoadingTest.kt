/*
 * Robolectric tests for the toast and loading modules' JS entry points. Each test shows a dialog
 * through showToastByJs or showLoadingByJs and runs the main looper. It then finds the mask layout
 * by id in the latest dialog's window and checks the views, colours, timers and close callbacks
 * inside it. Time is moved with the looper's idleFor and with ShadowSystemClock rather than waited
 * out, so a toast's duration passes at once. setUp registers a fresh host activity with UTSAndroid
 * before each test, and the helpers hexToRgb, configCover and colorOf are checked directly without
 * any view.
 */
package uts.sdk.modules

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import uts.sdk.modules.alexLoading.XLOADINGS_TYPE
import uts.sdk.modules.alexLoading.XLOADINGS_TYPEJSONObject
import uts.sdk.modules.alexLoading.colorOf
import uts.sdk.modules.alexLoading.hideLoadingByJs
import uts.sdk.modules.alexLoading.showLoadingByJs
import uts.sdk.modules.alexToast.XTOAST_TYPE
import uts.sdk.modules.alexToast.XTOAST_TYPEJSONObject
import uts.sdk.modules.alexToast.configCover
import uts.sdk.modules.alexToast.hexToRgb
import uts.sdk.modules.alexToast.hideToastByJs
import uts.sdk.modules.alexToast.showToastByJs
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToastLoadingTest {
    /**
     * Holds the argument list of each close callback call, in order; tests count its entries to
     * see how many toasts reported closing, and JUnit makes a new instance per test, so it starts
     * empty each time.
     */
    private val closes = mutableListOf<List<Any?>>()

    @Before
    fun setUp() {
        TestHost.activity()
    }

    /**
     * Fails unless the newest dialog is showing, then returns the layout with the given id from
     * its window; toasts are looked up as 588 and loading as 589, and child 0 of that layout is
     * the content row.
     */
    private fun mask(id: Int): RelativeLayout {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return (dialog.window!!.decorView as ViewGroup).findViewById<RelativeLayout>(id)!!
    }

    /**
     * Shows a toast with the "success" icon, a green icon colour and a half-transparent
     * background, with its close callback recording into closes. It then idles the looper so
     * posted work has run before the caller inspects the dialog.
     */
    private fun toast(title: String, duration: Number) {
        showToastByJs(XTOAST_TYPEJSONObject().also {
            it.title = title
            it.iconCode = "success"
            it.iconColor = "#0f0"
            it.contentBgColor = "rgba(0,0,0,0.5)"
            it.duration = duration
            it.close = TestHost.callback(closes)
        })
        TestHost.idle()
    }

    @Test
    fun toastShowsAndHidesItselfAfterDuration() {
        toast("Saved", 1000)
        val content = mask(588).getChildAt(0) as LinearLayout
        // The icon text is the single character at code point 0xEB79 that the "success" code
        // yields, and "#0f0" expands to 00ff00, which equals Color.GREEN.
        assertEquals(String(Character.toChars(0xEB79)), (content.getChildAt(0) as TextView).text.toString())
        assertEquals(Color.GREEN, (content.getChildAt(0) as TextView).currentTextColor)
        assertEquals("Saved", (content.getChildAt(1) as TextView).text.toString())
        val dialog = ShadowDialog.getLatestDialog()
        // 1400 ms passes the 1000 ms duration with room to spare, so the auto-hide has run and
        // called close once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertFalse(dialog.isShowing)
        assertEquals(1, closes.size)
        // a toast shown just as the last one's timer fires still hides itself
        toast("Old", 1000)
        // The clock moves 1300 ms, past Old's 1000 ms duration, so Old's timer is already due when
        // New is shown and toast() idles the looper.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1300))
        toast("New", 1000)
        val newer = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertFalse(newer.isShowing)
        // Three closes means Saved, Old and New each reported once, and New was still hidden by
        // its own timer after Old's overdue one ran.
        assertEquals(3, closes.size)
        // duration 0 keeps it
        toast("Stays", 0)
        // Ten seconds is far beyond the 2000 ms default, so a hide here would mean 0 had been
        // treated as unset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun newToastReplacesAndHideCloses() {
        toast("First", 0)
        val first = ShadowDialog.getLatestDialog()
        toast("Second", 0)
        // Showing a second toast hides the first and fires its close callback, so the first is not
        // left on screen under the new one.
        assertFalse(first.isShowing)
        assertEquals(1, closes.size)
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second.isShowing)
        hideToastByJs()
        TestHost.idle()
        // hideToastByJs takes no argument and acts on the current toast, and it fires close too,
        // bringing the count to 2.
        assertFalse(second.isShowing)
        assertEquals(2, closes.size)
    }

    @Test
    fun toastColourAndDefaultRules() {
        // Flattens the parsed colour into r, g, b and alpha as doubles so the lists compare
        // regardless of the numeric types hexToRgb returns.
        fun rgba(s: String) = hexToRgb(s)!!.let { listOf(it.r, it.g, it.b, it.a).map { n -> n.toDouble() } }
        // Three-digit hex doubles each digit: a becomes aa = 170, b becomes bb = 187 and c becomes
        // cc = 204, with alpha 1 when none is given.
        assertEquals(listOf(170.0, 187.0, 204.0, 1.0), rgba("#abc"))
        assertEquals(listOf(5.0, 121.0, 255.0, 1.0), rgba("#0579FF"))
        // Eight-digit hex puts alpha last: 0x80 = 128, scaled to 128 / 255 ≈ 0.502.
        assertEquals(128.0 / 255, rgba("#00000080")[3], 1e-9)
        assertEquals(listOf(5.0, 121.0, 255.0, 1.0), rgba("rgb(5,121,255)"))
        assertEquals(listOf(1.0, 2.0, 3.0, 0.5), rgba("rgba(1,2,3,0.5)"))
        // Colour names and empty input are not parsed and give null rather than a default colour.
        assertNull(hexToRgb("red"))
        assertNull(hexToRgb(""))
        val config = configCover(XTOAST_TYPE(title = "t", iconCode = "warn", maskBgColor = "#fff", maskDisableClik = true))
        assertEquals("t", config.title)
        // The named icon "warn" becomes the code "ECA1", while the mask colour and click blocking
        // given above come back as transparent and false, and an unset duration becomes 2000 ms.
        assertEquals("ECA1", config.iconCode)
        assertEquals("rgba(0,0,0,0)", config.maskBgColor)
        assertFalse(config.maskDisableClik)
        assertEquals(2000, config.duration)
        // An icon code that is not a known name passes through unchanged.
        assertEquals("F00D", configCover(XTOAST_TYPE(iconCode = "F00D")).iconCode)
    }

    @Test
    fun loadingShowsIconAndTitlesAndBlocksTouches() {
        showLoadingByJs(XLOADINGS_TYPEJSONObject().also { it.title = "Loading"; it.subtitle = "please wait"; it.maskBgColor = "#00000080" })
        TestHost.idle()
        val mask = mask(589)
        val content = mask.getChildAt(0) as LinearLayout
        val icon = content.getChildAt(0) as TextView
        // With no lottiePath the icon is a TextView carrying a view animation.
        assertNotNull(icon.animation)
        assertEquals("Loading", (content.getChildAt(1) as TextView).text.toString())
        assertEquals("please wait", (content.getChildAt(2) as TextView).text.toString())
        // A true result means the mask consumes the touch itself, which is how the loading blocks
        // taps.
        assertTrue(mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        // The mask colour 00000080 is read as RRGGBBAA, so on the view it becomes ARGB 0x80000000:
        // alpha 128 moved to the top byte, with black underneath.
        assertEquals(0x80000000.toInt(), (mask.background as ColorDrawable).color)
    }

    @Test
    fun loadingShowsLottieAnimationAndHides() {
        val file = File(TestHost.activity().cacheDir, "spin.json")
        // a device with animations on (Robolectric's settings have them off)
        android.provider.Settings.Global.putFloat(file.let { TestHost.activity() }.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        // A minimal Lottie composition of 60 frames at 30 fps, which is two seconds, with no
        // layers.
        file.writeText("""{"v":"5.7.4","fr":30,"ip":0,"op":60,"w":100,"h":100,"layers":[]}""")
        showLoadingByJs(XLOADINGS_TYPEJSONObject().also { it.lottiePath = file.absolutePath; it.animationSize = 60 })
        TestHost.idle()
        val drawable = ((mask(589).getChildAt(0) as LinearLayout).getChildAt(0) as ImageView).drawable as LottieDrawable
        // endFrame comes from op in the JSON, 60, which shows the file at lottiePath was parsed.
        assertEquals(60f, drawable.composition.endFrame, 0.1f)
        // 500 ms of looper time is a quarter of the 2 s animation, so progress above 0 shows it is
        // running, which needs the duration scale set to 1 above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(drawable.progress > 0f)
        val dialog = ShadowDialog.getLatestDialog()
        hideLoadingByJs()
        TestHost.idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadingDefaultsAndColours() {
        // Fields given are kept and the rest take the module's defaults, with lottiePath
        // defaulting to the empty string.
        val config = uts.sdk.modules.alexLoading.configCover(XLOADINGS_TYPE(title = "x", size = 200))
        assertEquals("x", config.title)
        assertEquals(200, config.size)
        assertEquals("", config.lottiePath)
        assertEquals(uts.sdk.modules.alexLoading.defaultConfig.iconCode, config.iconCode)
        assertEquals(Color.RED, colorOf("#f00"))
        // Alpha 0.5 scales to 127.5 and comes out as 127, so the fraction is truncated, not
        // rounded.
        assertEquals(Color.argb(127, 0, 0, 0), colorOf("rgba(0,0,0,0.5)"))
        // Unlike the toast's hexToRgb, colorOf accepts colour names such as "blue".
        assertEquals(Color.BLUE, colorOf("blue"))
    }
}
