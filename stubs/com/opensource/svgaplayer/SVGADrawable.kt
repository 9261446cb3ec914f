// Stand-in for the SVGA player's drawable (see SVGAImageView.kt): a plain placeholder whose shade
// follows the current frame; cleared, it paints nothing.
package com.opensource.svgaplayer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SVGADrawable(val videoItem: SVGAVideoEntity, val dynamicItem: SVGADynamicEntity) : Drawable() {
    var cleared = false
        set(value) { field = value; invalidateSelf() }
    var currentFrame = 0
        set(value) { field = value; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        if (cleared || videoItem.frames <= 0) return
        val shade = 64 + 128 * currentFrame / videoItem.frames
        canvas.drawColor(Color.rgb(shade, shade, 255))
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = videoItem.videoSize.first
    override fun getIntrinsicHeight(): Int = videoItem.videoSize.second
}

/** Images and texts put in place of the file's keyed sprites. */
class SVGADynamicEntity {
    val dynamicImages = HashMap<String, android.graphics.Bitmap>()
    val dynamicTexts = HashMap<String, Pair<String, android.text.TextPaint>>()

    fun setDynamicImage(bitmap: android.graphics.Bitmap, forKey: String) { dynamicImages[forKey] = bitmap }
    fun setDynamicText(text: String, textPaint: android.text.TextPaint, forKey: String) { dynamicTexts[forKey] = text to textPaint }
    fun clearDynamicObjects() { dynamicImages.clear(); dynamicTexts.clear() }
}
