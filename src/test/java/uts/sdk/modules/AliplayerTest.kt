/*
 * Exercises the player component through its host hooks (hostOn, hostSetProp, hostMount,
 * hostUnmount) and its public methods, playing small media files written to the cache directory.
 * Every listed event is recorded in events with its detail object; names() drops the frequent
 * timeupdate and waiting entries so tests can compare the sequence of state events. Simulated time
 * comes from idling the main looper with run(), while await() waits until a named event has been
 * recorded. setUp mounts the player at 320 by 180 in the activity content, the size the fullscreen
 * test expects back after exit.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.alexAliplayer.AlexAliplayerComponent
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AliplayerTest {
    private lateinit var activity: Activity
    private lateinit var media: File
    private lateinit var player: AlexAliplayerComponent
    private val events = mutableListOf<Pair<String, UTSJSONObject>>()

    /** A WAV file of the given seconds (8 kHz, 8-bit mono), a LIST chunk before its data chunk. */
    private fun wav(name: String, seconds: Int): File {
        // 8000 one-byte samples per second, so the two-second clip from setUp has 16000 data
        // bytes.
        val data = 8000 * seconds
        // 56 header bytes: 12 for RIFF, size and WAVE, 24 for the fmt chunk with its 16-byte body,
        // 12 for a LIST chunk holding only INFO, and 8 for the data chunk header.
        val header = java.nio.ByteBuffer.allocate(56).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes, 56 - 8 + data, hence 48 + data.
        // Format 1 is PCM, with one channel, 8000 Hz, a byte rate of 8000, a block align of 1 and
        // 8 bits per sample.
        header.put("RIFF".toByteArray()).putInt(48 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("LIST".toByteArray()).putInt(4).put("INFO".toByteArray())
            .put("data".toByteArray()).putInt(data)
        // Every sample is 0x80, the midpoint of unsigned 8-bit PCM, so the clip is silence of the
        // stated length.
        return File(activity.cacheDir, name).also { it.writeBytes(header.array() + ByteArray(data) { 0x80.toByte() }) }
    }

    @Before
    fun setUp() {
        activity = TestHost.activity()
        media = wav("clip.wav", 2)
        // A fresh UniSDKInstance over the test activity, with an empty container and component
        // data.
        player = AlexAliplayerComponent(UniSDKInstance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        for (name in listOf("loadedmetadata", "play", "pause", "ended", "timeupdate", "waiting", "error", "fullscreenchange")) {
            // Handlers are attached before mounting so that no event fired during mount or load is
            // missed.
            player.hostOn(name) { events.add(name to it[0] as UTSJSONObject) }
        }
        // The 320 by 180 size is checked again after fullscreen exit.
        activity.addContentView(player.hostMount(), ViewGroup.LayoutParams(320, 180))
        run(100)
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun names() = events.map { it.first }.filter { it != "timeupdate" && it != "waiting" }
    private fun await(name: String) = TestHost.await { events.any { it.first == name } }
    /** A control of the player's bar, by its text. */
    private fun control(text: String): View = ArrayList<View>().also { player.`$el`!!.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
    /**
     * autoplay is set before src so it already holds when the new source starts loading.
     */
    private fun load(src: String, autoplay: Boolean = true) {
        player.hostSetProp("autoplay", autoplay)
        player.hostSetProp("src", src)
        run(20)
    }

    @Test
    fun loadsAndAutoplays() {
        load(media.absolutePath)
        await("loadedmetadata")
        run(600)
        assertEquals(listOf("loadedmetadata", "play"), names())
        assertTrue(events.any { it.first == "timeupdate" && (it.second.getNumber("currentTime")!!.toDouble()) > 0 })
        // The two-second WAV reports a duration of 2.
        assertEquals(2, player.getDuration())
        events.clear()
        player.setSourceUrl("")
        // An empty source reports its error at once, so events.single() is read without waiting.
        assertEquals("error", events.single().first)
        events.clear()
        player.setSourceUrl(File(activity.cacheDir, "missing.mp4").absolutePath)
        await("error")
        // A missing file fails later, so the error is awaited; its errCode must be 3199.
        assertEquals(3199, events.last().second.getNumber("errCode"))
    }

    @Test
    fun transport() {
        load(media.absolutePath, autoplay = false)
        await("loadedmetadata")
        player.play()
        run(500)
        player.pause()
        val paused = player.getCurrentTime().toDouble()
        // After 500 ms of play the position must lie between 0.3 and 0.8 seconds, leaving room for
        // start-up delay.
        assertTrue(paused > 0.3 && paused < 0.8)
        run(500)
        // While paused, the position does not move at all over another 500 ms.
        assertEquals(paused, player.getCurrentTime().toDouble(), 0.0)
        player.seek(1.5)
        assertEquals(1.5, player.getCurrentTime().toDouble(), 0.0)
        // At rate 2, the 0.5 s left after seeking to 1.5 takes about 250 ms, so 400 ms reaches the
        // end.
        player.setRate(2)
        player.hostSetProp("muted", true)
        player.play()
        run(400)
        assertTrue(events.any { it.first == "ended" })
        player.hostSetProp("loop", true)
        player.play()
        run(3000)
        // With loop on, three seconds of play yield no second ended event: looping restarts
        // without emitting ended.
        assertEquals(1, events.count { it.first == "ended" })
        player.stop()
        // stop resets the position to exactly 0.
        assertEquals(0, player.getCurrentTime())
        assertEquals(listOf("loadedmetadata", "play", "pause", "play", "ended", "play"), names())
    }

    @Test
    fun playBeforeReadyAndAfterStopPlays() {
        load(media.absolutePath, autoplay = false)
        // play is called before metadata has loaded and still leads to playback.
        player.play()
        await("play")
        run(500)
        assertTrue(player.getCurrentTime().toDouble() > 0.3)
        control("Pause").performClick()
        // Pausing through the bar and then through pause() yields a single pause event.
        player.pause()
        player.stop()
        // After stop, the bar's Play loads the source again, so loadedmetadata appears a second
        // time before the second play.
        control("Play").performClick()
        TestHost.await { events.count { it.first == "play" } == 2 }
        run(500)
        assertTrue(player.getCurrentTime().toDouble() > 0.3)
        assertEquals(listOf("loadedmetadata", "play", "pause", "loadedmetadata", "play"), names())
    }

    @Test
    fun mp4WithItsMovieBoxAfterTheMediaPlays() {
        // Each box is a big-endian 32-bit size that counts its 8-byte header, then the four-letter
        // type, then the body.
        fun box(type: String, body: ByteArray) = java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        // A version 0 mvhd body of 100 bytes: flags, creation and modification times, a timescale
        // of 1000 and a duration of 3000, so 3 seconds.
        val mvhd = java.nio.ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(3000).array()
        val file = File(activity.cacheDir, "recorded.mp4")
        // A 3 MiB mdat comes before moov, so the duration is only found after the media data.
        file.writeBytes(box("ftyp", "isom".toByteArray() + ByteArray(4)) + box("mdat", ByteArray(3 shl 20)) + box("moov", box("mvhd", mvhd)))
        load(file.absolutePath)
        await("loadedmetadata")
        assertEquals(3, player.getDuration())
    }

    @Test
    fun fullscreenCoversTheWindowAndGoesBack() {
        val view = player.`$el`!!
        val page = view.parent
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        control("Fullscreen").performClick()
        run(50)
        // In fullscreen the player takes the full size of the activity's content view.
        assertEquals(listOf(content.width, content.height), listOf(view.width, view.height))
        control("Exit fullscreen").performClick()
        run(50)
        // On exit the view goes back to its original parent at its mounted 320 by 180.
        assertSame(page, view.parent)
        assertEquals(listOf(320, 180), listOf(view.width, view.height))
        // locked, the bar answers only to its lock
        val fullscreen = control("Fullscreen")
        player.lockControls()
        fullscreen.performClick()
        // Still two fullscreenchange events, for the earlier enter and exit; the click while
        // locked added none.
        assertEquals(2, events.count { it.first == "fullscreenchange" })
    }

    @Test
    fun fallbackSourcePlaysWhenMainFails() {
        player.hostSetProp("fallbackSource", media.absolutePath)
        // The main m3u8 path does not exist; the fallback WAV plays instead with no error event,
        // so the duration is the fallback's 2.
        load(File(activity.cacheDir, "gone.m3u8").absolutePath)
        await("loadedmetadata")
        assertFalse(events.any { it.first == "error" })
        assertEquals(2, player.getDuration())
    }

    @Test
    fun controlsLockFullscreenAndPip() {
        player.hostSetProp("title", "Episode 1")
        player.hostSetProp("poster", File(activity.cacheDir, "poster.png").absolutePath)
        // Locking still works with controls hidden, and isLocked follows lock and unlock.
        player.hostSetProp("controls", false)
        player.lockControls()
        assertTrue(player.isLocked())
        player.unlockControls()
        assertFalse(player.isLocked())
        player.hostSetProp("lockControlEnabled", false)
        player.lockControls()
        // With lockControlEnabled false, lockControls leaves the player unlocked.
        assertFalse(player.isLocked())
        player.setFullscreenDirection(90)
        player.enterFullscreen()
        // Direction 90 asks the activity for sensor landscape, and the enter event carries
        // direction 90.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        player.exitFullscreen()
        val changes = events.filter { it.first == "fullscreenchange" }.map { it.second }
        assertEquals(listOf(true, false), changes.map { it.getBoolean("fullScreen") })
        assertEquals(90, changes[0].getNumber("direction"))
        // Picture-in-picture only has to run without throwing here.
        player.requestPictureInPicture()
    }

    @Test
    fun releaseThenNewSourcePlays() {
        load(media.absolutePath)
        await("play")
        player.releasePlayer()
        // After release the duration reads 0, yet setting the same source again loads and plays.
        assertEquals(0, player.getDuration())
        events.clear()
        player.setSourceUrl(media.absolutePath)
        await("play")
        assertEquals(listOf("loadedmetadata", "play"), names())
        player.hostUnmount()
        // A second unmount must not throw.
        player.hostUnmount()
    }

    @Test
    fun sourceDedupReloadAndDirection() {
        load(media.absolutePath)
        await("loadedmetadata")
        events.clear()
        player.setSourceUrl(media.absolutePath)
        run(200)
        // Setting the current URL again starts no reload, so no loadedmetadata arrives within 200
        // ms; reloadSourceUrl forces one.
        assertFalse(names().contains("loadedmetadata"))
        player.reloadSourceUrl(media.absolutePath)
        await("loadedmetadata")
        player.setFullscreenDirection(0)
        player.enterFullscreen()
        // Direction 0 asks for portrait, and the event reports direction 0.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(0, events.last().second.getNumber("direction"))
    }
}
