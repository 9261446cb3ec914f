// Stand-in for the SVGA player library (com.opensource.svgaplayer), a renderer no registry serves
// here: the members the alexSvga view calls. The view steps through the parsed file's frames on the
// main looper at its fps and reports each step, loop, pause and finish to its callback, ending
// cleared when it clears after stop; its drawable paints a plain placeholder instead of the sprites.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView
import com.opensource.svgaplayer.utils.SVGARange

open class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    enum class FillMode { Backward, Forward, Clear }

    /** 0 plays forever. */
    var loops: Int = 0
    var fillMode: FillMode = FillMode.Forward

    private var callback: SVGACallback? = null
    private var clearsAfterDetached = true
    private var clearsAfterStop = true
    private val ticker = Handler(Looper.getMainLooper())
    private var frames: List<Int> = emptyList()
    private var position = 0
    private var loopsDone = 0
    private var running = false

    fun setCallback(callback: SVGACallback?) { this.callback = callback }
    fun setClearsAfterDetached(value: Boolean) { clearsAfterDetached = value }
    fun setClearsAfterStop(value: Boolean) { clearsAfterStop = value }

    private val svga: SVGADrawable? get() = drawable as? SVGADrawable

    fun setVideoItem(videoItem: SVGAVideoEntity?, dynamicItem: SVGADynamicEntity?) {
        setImageDrawable(if (videoItem == null) null else SVGADrawable(videoItem, dynamicItem ?: SVGADynamicEntity()))
    }

    fun startAnimation(range: SVGARange?, reverse: Boolean) {
        val drawable = svga ?: return
        stopTicking()
        drawable.cleared = false
        val total = drawable.videoItem.frames
        val start = range?.location?.coerceIn(0, total) ?: 0
        val end = if (range == null) total else (start + range.length).coerceAtMost(total)
        frames = (start until end).toList().let { if (reverse) it.reversed() else it }
        if (frames.isEmpty()) return
        position = 0
        loopsDone = 0
        running = true
        tick()
    }

    fun pauseAnimation() {
        stopTicking()
        callback?.onPause()
    }

    fun stopAnimation(clear: Boolean) {
        stopTicking()
        if (clear) svga?.cleared = true
    }

    /** Drops what is drawn: the video item has to be set again before anything plays. */
    fun clear() {
        svga?.cleared = true
        setImageDrawable(null)
    }

    fun stepToFrame(frame: Int, andPlay: Boolean) {
        val drawable = svga ?: return
        pauseAnimation()
        show(drawable, frame.coerceIn(0, drawable.videoItem.frames - 1))
        if (andPlay) {
            startAnimation(SVGARange(drawable.currentFrame, drawable.videoItem.frames - drawable.currentFrame), false)
        }
    }

    fun stepToPercentage(percentage: Double, andPlay: Boolean) {
        val drawable = svga ?: return
        val frame = (drawable.videoItem.frames * percentage).toInt()
        stepToFrame(frame.coerceAtMost(drawable.videoItem.frames - 1), andPlay)
    }

    private fun show(drawable: SVGADrawable, frame: Int) {
        drawable.cleared = false
        drawable.currentFrame = frame
        callback?.onStep(frame, (frame + 1).toDouble() / drawable.videoItem.frames)
    }

    private fun tick() {
        val drawable = svga
        if (!running || drawable == null) return
        show(drawable, frames[position])
        position++
        if (position >= frames.size) {
            loopsDone++
            if (loops > 0 && loopsDone >= loops) {
                running = false
                when (fillMode) {
                    FillMode.Backward -> drawable.currentFrame = frames.first()
                    FillMode.Clear -> drawable.cleared = true
                    FillMode.Forward -> {}
                }
                if (clearsAfterStop) drawable.cleared = true
                invalidate()
                callback?.onFinished()
                return
            }
            position = 0
            callback?.onRepeat()
        }
        // Each frame is shown in turn after a fixed delay of 1000 / FPS whole milliseconds (33 ms
        // at 30 fps), so any lag slows playback; the library's animator instead follows elapsed
        // time.
        ticker.postDelayed({ tick() }, (1000L / drawable.videoItem.FPS.coerceAtLeast(1)))
    }

    private fun stopTicking() {
        running = false
        ticker.removeCallbacksAndMessages(null)
    }

    val isAnimating: Boolean get() = running

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTicking()
        if (clearsAfterDetached) clear()
    }
}

interface SVGACallback {
    fun onPause()
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, percentage: Double)
}
