/*
 * Wraps an AliPlayer in an Android view and reports its playback to one event callback. setSource
 * stores the options and calls open, which drops any old player, builds a new one, applies the
 * stored settings, attaches listeners and prepares the URL. The prepared, info, completion and
 * error listeners then update the shared position, duration and playing state and turn them into
 * events. Each listener first checks that its player is still the current one, so late callbacks
 * from a replaced player are ignored. Touch gestures, the lock and fullscreen act on the view and
 * its window; only a horizontal drag reaches the player, as a seek.
 */
package uts.sdk.modules.alexAliplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Outline
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.aliyun.player.AliPlayer
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.UrlSource
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * Player error codes use the 31xx range. 3199 is the catch-all when no more specific code applies.
 */
private const val ALEX_ALIPLAYER_ERR_INVALID_URL = 3101
/**
 * Reported when AliPlayerFactory throws while open is building the player.
 */
private const val ALEX_ALIPLAYER_ERR_INIT_FAILED = 3102
/**
 * Also used when picture-in-picture fails and when the player errors with no fallback left to try.
 */
private const val ALEX_ALIPLAYER_ERR_UNKNOWN = 3199

/**
 * The player view: a FrameLayout holding the picture surface, the poster, and the controls (play or
 * pause, title, time, fullscreen, lock), driving an AliPlayer. Setters run on the main thread,
 * getters are safe from any thread, and events go out as (name, v1, v2, message) with whole numbers
 * as Int. release() may come more than once, and a new source after it builds a new player.
 */
class AlexAliPlayerNativeView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  /**
   * Posts blocks and events to the main thread; release clears everything still queued on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Null until setEventCallback is called; emit drops events while it is null.
   */
  private var eventCallback: ((String, Number, Number, String) -> Unit)? = null
  /**
   * Null before the first valid source, after release, and when open rejects the URL or player
   * creation fails, so each control call checks it first.
   */
  private var player: AliPlayer? = null

  /**
   * The holder callback in init hands its surface to the player; open also attaches it directly
   * when it already exists.
   */
  private val surfaceView = SurfaceView(context)
  /**
   * Sits above the surface, shown until playback starts and again after stop.
   */
  private val posterView = ImageView(context)
  private val titleView = TextView(context)
  private val playView = TextView(context)
  private val timeView = TextView(context)
  private val fullscreenView = TextView(context)
  private val lockView = TextView(context)
  /** The bar's parts that a lock hides, all but the lock itself. */
  private val lockedAway = listOf(playView, titleView, timeView, fullscreenView)
  /**
   * Pinned to the top of the view; a short tap on the view shows or hides it while controls are
   * enabled.
   */
  private val controlsBar = LinearLayout(context)
  /**
   * Centred text for gesture feedback, hidden again when the finger lifts.
   */
  private val overlayView = TextView(context)

  /**
   * The main URL, kept so the error listener can tell the fallback apart from it.
   */
  private var source = ""
  private var format = "auto"
  private var fallbackSource = ""
  private var fallbackFormat = "auto"
  /**
   * Set once the fallback has been opened, so a failing fallback reports an error instead of
   * opening again; setSource clears it.
   */
  private var usingFallback = false
  private var autoplay = false
  private var loop = false
  private var muted = false
  /**
   * Kept between 0.5 and 2 by setPlaybackRate and applied again to each new player.
   */
  private var rate = 1f
  private var objectFit = "contain"
  /**
   * Smallest gap in milliseconds between timeupdate events; setSource keeps it at 16 or more.
   */
  private var timeupdateMs = 250L
  /**
   * Becomes the player's startTimeMs in applyConfig; setInitialTime alone does not call
   * applyConfig, so it takes effect at the next open or config change.
   */
  private var initialTimeSec = 0.0
  private var quicEnabled = true
  private var live = false
  /**
   * Buffer and live-delay values are kept in seconds and turned into milliseconds in applyConfig.
   */
  private var minCacheSec = 5.0
  private var maxCacheSec = 30.0
  private var maxLiveOffsetSec = 15.0
  private var maxBitrate = 0

  /**
   * Volatile because getCurrentTime and getDuration may read these off the main thread while the
   * listeners write them.
   */
  @Volatile private var currentMs = 0L
  @Volatile private var durationMs = 0L
  /**
   * Volatile for isLocked, which may be called from any thread.
   */
  @Volatile private var locked = false
  /**
   * Uptime in milliseconds of the last timeupdate event, used to space them out.
   */
  private var lastTimeupdate = 0L
  /** The source is ready to start; a play before that waits in playWhenReady. */
  private var prepared = false
  /** stop() left the player needing to prepare again before it plays. */
  private var stopped = false
  /**
   * Matches what the play button shows; it changes only through setPlaying.
   */
  private var playing = false
  /**
   * Set when play comes before the source is ready; pause clears it, and the prepared listener
   * clears it as it starts playback.
   */
  private var playWhenReady = false

  /**
   * Also decides whether a tap on the view may bring the bar back.
   */
  private var controlsEnabled = true
  private var gestureEnabled = true
  private var gestureSeekEnabled = true
  private var gestureOverlayEnabled = true
  private var gestureVolumeEnabled = true
  private var gestureBrightnessEnabled = true
  private var lockControlEnabled = true
  private var downloadControlEnabled = false
  /**
   * Guards enterFullscreen and exitFullscreen, so repeated calls do nothing.
   */
  private var fullscreen = false
  /**
   * Any value but "portrait" gives sensor landscape in fullscreen.
   */
  private var fullscreenOrientation = "auto"
  /**
   * The Activity's requested orientation, saved on entering fullscreen and restored on exit.
   */
  private var orientationBefore = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  /** Where the view sat in the page before fullscreen moved it over the window. */
  private var pageParent: ViewGroup? = null
  /**
   * Slot and layout params restored on exit; the index is clamped there in case the page has fewer
   * children by then.
   */
  private var pageIndex = 0
  private var pageParams: ViewGroup.LayoutParams? = null

  /**
   * Children are added bottom to top (surface, poster, bar, overlay), so each later one draws over
   * the picture.
   */
  init {
    setBackgroundColor(Color.BLACK)
    addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    posterView.scaleType = ImageView.ScaleType.FIT_CENTER
    addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    controlsBar.orientation = LinearLayout.HORIZONTAL
    controlsBar.setBackgroundColor(Color.argb(120, 0, 0, 0))
    // Chooses pause or play from the playing flag at tap time.
    controlsBar.addView(control(playView, "Play") { if (playing) pause() else play() })
    titleView.setTextColor(Color.WHITE)
    // The title takes all spare width, which pushes the time, fullscreen and lock controls to the
    // right.
    controlsBar.addView(titleView, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    // Without an action the time label ignores taps.
    controlsBar.addView(control(timeView, "0:00 / 0:00", null))
    controlsBar.addView(control(fullscreenView, "Fullscreen") { if (fullscreen) exitFullscreen() else enterFullscreen() })
    lockView.setTextColor(Color.WHITE)
    lockView.text = "Lock"
    // Not built through control(), so the lock still answers taps while locked.
    lockView.setOnClickListener { if (locked) unlockControls() else lockControls() }
    controlsBar.addView(lockView)
    addView(controlsBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    overlayView.setTextColor(Color.WHITE)
    overlayView.visibility = View.GONE
    addView(overlayView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
      // The surface comes and goes with the view; the current player is attached to it or detached
      // from it each time.
      override fun surfaceCreated(holder: SurfaceHolder) { player?.setSurface(holder.surface) }
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
      override fun surfaceDestroyed(holder: SurfaceHolder) { player?.setSurface(null) }
    })
  }

  fun setEventCallback(callback: (String, Number, Number, String) -> Unit) {
    eventCallback = callback
  }

  /**
   * All options are stored before open, because open reads loop, muted, objectFit and the rest
   * when it builds the player.
   */
  fun setSource(url: String, autoplay: Boolean, loop: Boolean, muted: Boolean, controls: Boolean, objectFit: String, format: String, timeupdateInterval: Number) {
    runOnMain {
      this.autoplay = autoplay
      this.loop = loop
      this.muted = muted
      this.format = format
      // An interval of 0 or 10 becomes 16 ms.
      this.timeupdateMs = timeupdateInterval.toLong().coerceAtLeast(16)
      setControlsEnabled(controls)
      setObjectFit(objectFit)
      source = url
      // Each new source may fall back once again.
      usingFallback = false
      open(url)
    }
  }

  /** Before the source is ready, or after stop (which prepares it again), it plays once ready. */
  fun play() = runOnMain {
    val p = player ?: return@runOnMain
    // Not ready: the request is remembered. After stop the player must prepare again, and the
    // prepared listener then starts it.
    if (!prepared) {
      playWhenReady = true
      if (stopped) {
        stopped = false
        p.prepare()
      }
      return@runOnMain
    }
    // Already playing: no second start and no second play event.
    if (playing) return@runOnMain
    p.start()
    setPlaying(true)
    posterView.visibility = View.GONE
    emit("play", seconds(currentMs), seconds(durationMs), "")
  }

  fun pause() = runOnMain {
    // Cleared even with no player or while not playing, so a play waiting for prepare is
    // cancelled.
    playWhenReady = false
    val p = player ?: return@runOnMain
    if (!playing) return@runOnMain
    p.pause()
    setPlaying(false)
    emit("pause", seconds(currentMs), seconds(durationMs), "")
  }

  fun stop() = runOnMain {
    player?.stop()
    // Only an existing player needs preparing again; without one, play has nothing to restart.
    stopped = player != null
    prepared = false
    playWhenReady = false
    setPlaying(false)
    currentMs = 0
    // Shows 0:00 for the position; the duration stays as it was.
    showTime()
    posterView.visibility = View.VISIBLE
  }

  fun seek(seconds: Number) = runOnMain {
    // Seconds to milliseconds: 12.5 becomes 12500.
    player?.seekTo((seconds.toDouble() * 1000).toLong())
  }

  fun setPlaybackRate(value: Number) = runOnMain {
    // A rate of 3 becomes 2 and 0.25 becomes 0.5.
    rate = value.toFloat().coerceIn(0.5f, 2f)
    player?.speed = rate
  }

  fun setMuted(value: Boolean) = runOnMain {
    muted = value
    player?.isMute = value
  }

  fun setLoop(value: Boolean) = runOnMain {
    loop = value
    player?.isLoop = value
  }

  /**
   * Negative values become 0.
   */
  fun setInitialTime(seconds: Number) = runOnMain { initialTimeSec = seconds.toDouble().coerceAtLeast(0.0) }

  fun setMaxBitrate(kbps: Number) = runOnMain {
    // Negative values become 0.
    maxBitrate = kbps.toInt().coerceAtLeast(0)
    applyConfig()
  }

  fun setQuicEnabled(enabled: Boolean) = runOnMain {
    quicEnabled = enabled
    applyConfig()
  }

  fun setLiveConfig(live: Boolean, minCache: Number, maxCache: Number) = runOnMain {
    this.live = live
    minCacheSec = minCache.toDouble()
    // Max never falls below min: minCache 10 with maxCache 5 sets both to 10.
    maxCacheSec = maxOf(minCache.toDouble(), maxCache.toDouble())
    applyConfig()
  }

  fun setLiveRecoveryConfig(maxLiveOffset: Number, catchupThreshold: Number, stableRecovery: Number) = runOnMain {
    maxLiveOffsetSec = maxLiveOffset.toDouble()
    applyConfig()
  }

  fun setFallbackSource(url: String, format: String) = runOnMain {
    fallbackSource = url
    fallbackFormat = format
  }

  /**
   * 1500 ms gives 1.5 and 2000 ms gives the Int 2.
   */
  fun getCurrentTime(): Number = seconds(currentMs)

  fun getDuration(): Number = seconds(durationMs)

  fun setControlsEnabled(enabled: Boolean) = runOnMain {
    controlsEnabled = enabled
    controlsBar.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  fun setTitle(title: String) = runOnMain { titleView.text = title }

  fun setPoster(path: String) = runOnMain {
    // The old image is cleared first, so an empty or unreadable path leaves no poster.
    posterView.setImageDrawable(null)
    if (path.isNotEmpty()) {
      try {
        // A bare absolute path is made into a file URI; anything else is parsed as given.
        posterView.setImageURI(Uri.parse(if (path.startsWith("/")) "file://$path" else path))
      } catch (e: Throwable) {
      }
    }
  }

  fun setObjectFit(value: String) = runOnMain {
    objectFit = value
    // Unknown values, "contain" among them, keep the whole picture visible at its own aspect
    // ratio.
    player?.scaleMode = when (value) {
      "cover" -> IPlayer.ScaleMode.SCALE_ASPECT_FILL
      "fill", "stretch" -> IPlayer.ScaleMode.SCALE_TO_FILL
      else -> IPlayer.ScaleMode.SCALE_ASPECT_FIT
    }
  }

  fun setBorderRadius(radius: Number) = runOnMain {
    // The radius is in dp: 8 on a density-2 screen rounds the corners at 16 px.
    val px = radius.toFloat() * resources.displayMetrics.density
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, px)
    }
    // Zero or less turns clipping off.
    clipToOutline = px > 0
  }

  fun setGestureEnabled(enabled: Boolean) = runOnMain { gestureEnabled = enabled }
  fun setGestureSeekEnabled(enabled: Boolean) = runOnMain { gestureSeekEnabled = enabled }
  fun setGestureOverlayEnabled(enabled: Boolean) = runOnMain { gestureOverlayEnabled = enabled }
  fun setGestureVolumeEnabled(enabled: Boolean) = runOnMain { gestureVolumeEnabled = enabled }
  fun setGestureBrightnessEnabled(enabled: Boolean) = runOnMain { gestureBrightnessEnabled = enabled }

  fun setLockControlEnabled(enabled: Boolean) = runOnMain {
    lockControlEnabled = enabled
    lockView.visibility = if (enabled) View.VISIBLE else View.GONE
    // The lock flag is cleared here, since no lock control remains on screen to clear it.
    if (!enabled) locked = false
  }

  fun setDownloadControlEnabled(enabled: Boolean) = runOnMain { downloadControlEnabled = enabled }

  /** Locked controls ignore taps and gestures until unlocked; only the lock control answers. */
  fun lockControls() = runOnMain {
    // With the lock control turned off, locking does nothing.
    if (!lockControlEnabled) return@runOnMain
    locked = true
    // INVISIBLE rather than GONE keeps the lock control in the same place in the bar.
    for (v in lockedAway) v.visibility = View.INVISIBLE
    lockView.text = "Unlock"
  }

  fun unlockControls() = runOnMain {
    locked = false
    for (v in lockedAway) v.visibility = View.VISIBLE
    lockView.text = "Lock"
  }

  fun isLocked(): Boolean = locked

  fun setFullscreenOrientation(value: String) = runOnMain { fullscreenOrientation = value }

  /** The view leaves the page and covers the Activity's content, with the system bars hidden. */
  fun enterFullscreen() = runOnMain {
    if (fullscreen) return@runOnMain
    fullscreen = true
    fullscreenView.text = "Exit fullscreen"
    // Any value but "portrait", "auto" included, counts as landscape.
    val landscape = fullscreenOrientation != "portrait"
    (context as? Activity)?.let {
      orientationBefore = it.requestedOrientation
      it.requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      val page = parent as? ViewGroup
      if (page != null) {
        pageParent = page
        // Slot and params are saved before removal, so exitFullscreen can put the view back where
        // it was.
        pageIndex = page.indexOfChild(this)
        pageParams = layoutParams
        page.removeView(this)
        it.findViewById<ViewGroup>(android.R.id.content)!!.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      }
      WindowCompat.getInsetsController(it.window, it.window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }
    // The event carries 1 with 90 for landscape or 0 for portrait.
    emit("fullscreenchange", 1, if (landscape) 90 else 0, "")
  }

  /** The view goes back where it was in the page, with its size. */
  fun exitFullscreen() = runOnMain {
    if (!fullscreen) return@runOnMain
    fullscreen = false
    fullscreenView.text = "Fullscreen"
    (context as? Activity)?.let {
      it.requestedOrientation = orientationBefore
      WindowCompat.getInsetsController(it.window, it.window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }
    // Only a view that was moved goes back; one that had no page parent stays where it is.
    pageParent?.let { page ->
      (parent as? ViewGroup)?.removeView(this)
      // The clamp keeps the index in range: a saved 5 with only 3 children left puts the view
      // last.
      page.addView(this, pageIndex.coerceAtMost(page.childCount), pageParams)
    }
    pageParent = null
    emit("fullscreenchange", 0, 0, "")
  }

  fun requestPictureInPicture() = runOnMain {
    try {
      (context as? Activity)?.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    } catch (e: Throwable) {
      emit("error", 0, 0, errorMessage(ALEX_ALIPLAYER_ERR_UNKNOWN, e.message ?: "picture in picture failed"))
    }
  }

  /** Frees the player; the view stays usable and the next source builds a new one. */
  fun release() = runOnMain {
    // Drops queued main-thread work and pending events, including runOnMain blocks still waiting
    // to run.
    mainHandler.removeCallbacksAndMessages(null)
    player?.release()
    player = null
    currentMs = 0
    durationMs = 0
    setPlaying(false)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Locked, the view swallows touches; with gestures off it returns false so they go on to the
    // parent.
    if (locked || !gestureEnabled) return locked
    when (event.actionMasked) {
      // Start point and position at the finger going down; every move is measured from here, not
      // from the last move.
      MotionEvent.ACTION_DOWN -> { touchX = event.x; touchY = event.y; touchStartMs = currentMs }
      MotionEvent.ACTION_MOVE -> {
        val dx = event.x - touchX
        val dy = touchY - event.y
        // Mostly horizontal moves seek; other moves set volume on the right half and brightness on
        // the left.
        if (abs(dx) > abs(dy) && gestureSeekEnabled && durationMs > 0) {
          // A drag across the full width spans the whole duration: on a 1000 px view with 600000
          // ms, dragging 250 px from 60000 gives 210000, shown as "210s".
          val target = (touchStartMs + dx / width.coerceAtLeast(1) * durationMs).toLong().coerceIn(0, durationMs)
          showOverlay("${target / 1000}s")
          // The seek waits until the finger lifts.
          pendingSeekMs = target
        } else if (touchX > width / 2f && gestureVolumeEnabled) {
          val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
          // One volume step per move event; dy is positive when the finger is above its start,
          // which raises the volume.
          audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (dy > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0)
          showOverlay("Volume")
        } else if (touchX <= width / 2f && gestureBrightnessEnabled) {
          (context as? Activity)?.window?.let { w ->
            val attrs = w.attributes
            // An unset (negative) brightness starts from 0.5; dy is taken as a fraction of the
            // view height, so 100 px up on a 1000 px view adds 0.1, kept between 0.01 and 1.
            attrs.screenBrightness = ((if (attrs.screenBrightness < 0) 0.5f else attrs.screenBrightness) + dy / height.coerceAtLeast(1)).coerceIn(0.01f, 1f)
            w.attributes = attrs
          }
          showOverlay("Brightness")
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        pendingSeekMs?.let { player?.seekTo(it) }
        pendingSeekMs = null
        overlayView.visibility = View.GONE
        // A lift within 10 px of the start counts as a tap and toggles the bar, while controls are
        // enabled.
        if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.x - touchX) < 10 && abs(event.y - touchY) < 10 && controlsEnabled) {
          controlsBar.visibility = if (controlsBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
      }
    }
    // Consuming every touch keeps the moves of the gesture coming to this view.
    return true
  }

  private var touchX = 0f
  private var touchY = 0f
  private var touchStartMs = 0L
  /**
   * Target of a horizontal drag, applied on lift and then cleared.
   */
  private var pendingSeekMs: Long? = null

  private fun showOverlay(text: String) {
    if (!gestureOverlayEnabled) return
    overlayView.text = text
    overlayView.visibility = View.VISIBLE
  }

  /**
   * All playback state is reset before the URL is checked, so a rejected URL leaves no player and
   * nothing playing.
   */
  private fun open(url: String) {
    player?.release()
    player = null
    currentMs = 0
    durationMs = 0
    prepared = false
    stopped = false
    playWhenReady = false
    setPlaying(false)
    // Only a URL with a scheme or an absolute path is accepted: "video.mp4" is reported with code
    // 3101.
    if (!(url.contains("://") || url.startsWith("/"))) {
      emit("error", 0, 0, errorMessage(ALEX_ALIPLAYER_ERR_INVALID_URL, "invalid src: $url"))
      return
    }
    val p = try {
      AliPlayerFactory.createAliPlayer(context)
    } catch (e: Throwable) {
      emit("error", 0, 0, errorMessage(ALEX_ALIPLAYER_ERR_INIT_FAILED, e.message ?: "player init failed"))
      return
    }
    player = p
    // Settings go on before the data source and prepare, so the first load already uses them.
    applyConfig()
    p.isLoop = loop
    p.isMute = muted
    p.speed = rate
    setObjectFit(objectFit)
    // A surface that already exists has passed its created callback, which will not attach this
    // new player.
    if (surfaceView.holder.surface?.isValid == true) p.setSurface(surfaceView.holder.surface)
    p.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
      // "waiting" carries message "1" when loading begins and "0" when it ends.
      override fun onLoadingBegin() = emit("waiting", seconds(currentMs), seconds(durationMs), "1")
      override fun onLoadingProgress(percent: Int, netSpeed: Float) {}
      override fun onLoadingEnd() = emit("waiting", seconds(currentMs), seconds(durationMs), "0")
    })
    p.setOnPreparedListener {
      if (player !== p) return@setOnPreparedListener
      prepared = true
      durationMs = p.duration
      showTime()
      emit("loadedmetadata", p.videoWidth, p.videoHeight, "")
      // prepared is already true, so the play call below starts the player instead of waiting
      // again.
      if (autoplay || playWhenReady) {
        playWhenReady = false
        play()
      }
    }
    p.setOnInfoListener { info ->
      if (player !== p || info.code != InfoCode.CurrentPosition) return@setOnInfoListener
      currentMs = info.extraValue
      val now = android.os.SystemClock.uptimeMillis()
      // The position is stored on every update, but the label and the event follow the interval:
      // at 250 ms, an update 100 ms after the last event only moves currentMs.
      if (now - lastTimeupdate >= timeupdateMs) {
        lastTimeupdate = now
        showTime()
        emit("timeupdate", seconds(currentMs), seconds(durationMs), "")
      }
    }
    p.setOnCompletionListener {
      if (player !== p) return@setOnCompletionListener
      setPlaying(false)
      // "ended" reports the duration as both values.
      emit("ended", seconds(durationMs), seconds(durationMs), "")
    }
    p.setOnErrorListener { error ->
      if (player !== p) return@setOnErrorListener
      // The main source failing falls back once to the fallback source, when there is one.
      if (!usingFallback && fallbackSource.isNotEmpty() && fallbackSource != source) {
        usingFallback = true
        // open replaces this player, so its listeners stop reacting from here on.
        open(fallbackSource)
        return@setOnErrorListener
      }
      setPlaying(false)
      emit("error", 0, 0, errorMessage(ALEX_ALIPLAYER_ERR_UNKNOWN, error.msg))
    }
    val dataSource = UrlSource()
    dataSource.uri = url
    p.setDataSource(dataSource)
    p.prepare()
    posterView.visibility = View.VISIBLE
  }

  /**
   * Reads the player's config, overwrites the fields set here and writes it back; with no player
   * the values wait for the next open.
   */
  private fun applyConfig() {
    val p = player ?: return
    val config = p.getConfig()
    config.mEnableQuic = quicEnabled
    // Start and high buffer both take the min cache: 5 s gives 5000 ms.
    config.mStartBufferDuration = (minCacheSec * 1000).toInt()
    config.mHighBufferDuration = (minCacheSec * 1000).toInt()
    config.mMaxBufferDuration = (maxCacheSec * 1000).toInt()
    // Off live, the delay value already in the player's config is kept.
    config.mMaxDelayTime = if (live) (maxLiveOffsetSec * 1000).toInt() else config.mMaxDelayTime
    config.mMaxAllowedAbrVideoPixelNumber = maxBitrate
    // The start point from setInitialTime: 12.5 s gives 12500 ms.
    config.startTimeMs = (initialTimeSec * 1000).toLong()
    p.setConfig(config)
  }

  /** A part of the bar: white text that answers taps, when it has an action, while not locked. */
  private fun control(view: TextView, text: String, onClick: (() -> Unit)?): TextView {
    view.setTextColor(Color.WHITE)
    view.text = text
    view.setPadding(12, 0, 12, 0)
    // The lock is checked at tap time, so locking also silences controls built earlier.
    if (onClick != null) view.setOnClickListener { if (!locked) onClick() }
    return view
  }

  private fun setPlaying(value: Boolean) {
    playing = value
    playView.text = if (value) "Pause" else "Play"
  }

  private fun showTime() {
    // Minutes do not roll into hours: 3725000 ms shows "62:05".
    fun clock(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
    timeView.text = clock(currentMs) + " / " + clock(durationMs)
  }

  /**
   * The error event's message is JSON text such as {"errCode":3101,"errMsg":"invalid src: ..."}.
   */
  private fun errorMessage(code: Int, message: String): String =
    JSONObject().put("errCode", code).put("errMsg", message).toString()

  /** Seconds, a whole number as Int. */
  private fun seconds(ms: Long): Number {
    val s = ms / 1000.0
    // Whole seconds come out as Int, so 2000 ms is 2 rather than 2.0.
    return if (s == floor(s)) s.toInt() else s
  }

  private fun emit(name: String, v1: Number, v2: Number, message: String) {
    val callback = eventCallback ?: return
    // Called at once on the main thread; from another thread it is posted, and the callback
    // current at run time is used.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      callback(name, v1, v2, message)
    } else {
      mainHandler.post { eventCallback?.invoke(name, v1, v2, message) }
    }
  }

  /**
   * On the main thread the block runs at once; from another thread it is queued and the call
   * returns before it runs.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post(block)
    }
  }
}
