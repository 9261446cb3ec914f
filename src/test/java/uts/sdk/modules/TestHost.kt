package uts.sdk.modules

import android.app.Activity
import android.os.Looper
import io.dcloud.uniapp.HostPageActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part in tests: its page Activity handed to UTSAndroid, JS callbacks, the main looper run. */
object TestHost {
    fun activity(): Activity = Robolectric.buildActivity(HostPageActivity::class.java).setup().get().also { UTSAndroid.setUniActivity(it) }

    fun callback(calls: MutableList<List<Any?>>) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            calls.add(args.toList())
            return null
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock too, until the condition holds (background work posts back to it). */
    fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
