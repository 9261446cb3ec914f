// Stand-in for ML Kit's input image (com.google.mlkit.vision.common.InputImage), whose detectors
// can't run here: the picture as its luminance, with its size and rotation; width and height are
// those of the upright picture, as ML Kit gives them.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.net.Uri

class InputImage private constructor(val rawWidth: Int, val rawHeight: Int, val rotationDegrees: Int, val luminance: ByteArray) {
    val width: Int get() = if (rotationDegrees % 180 == 0) rawWidth else rawHeight
    val height: Int get() = if (rotationDegrees % 180 == 0) rawHeight else rawWidth

    /** The luminance turned upright. */
    fun upright(): ByteArray {
        if (rotationDegrees % 360 == 0) return luminance
        val out = ByteArray(luminance.size)
        val w = width
        for (y in 0 until rawHeight) for (x in 0 until rawWidth) {
            // Any rotation that is not a multiple of 360, nor 90 or 180, is turned as 270,
            // unchecked; ML Kit supports only 0, 90, 180 and 270.
            val (ux, uy) = when (rotationDegrees) {
                90 -> rawHeight - 1 - y to x
                180 -> rawWidth - 1 - x to rawHeight - 1 - y
                else -> y to rawWidth - 1 - x
            }
            out[uy * w + ux] = luminance[y * rawWidth + x]
        }
        return out
    }

    companion object {
        const val IMAGE_FORMAT_NV21 = ImageFormat.NV21
        const val IMAGE_FORMAT_YV12 = ImageFormat.YV12

        private fun fromBitmapPixels(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            val luma = ByteArray(w * h) { i -> val p = argb[i]; (((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte() }
            return InputImage(w, h, rotationDegrees, luma)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = fromBitmapPixels(bitmap, rotationDegrees)

        /** Reads the picture behind the Uri (content or file). */
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                ?: throw java.io.IOException("cannot decode $uri")
            return fromBitmapPixels(bitmap, 0)
        }

        /** NV21 or YV12 bytes: the first width x height bytes are the luminance. */
        @JvmStatic
        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            require(format == IMAGE_FORMAT_NV21 || format == IMAGE_FORMAT_YV12) { "unsupported format $format" }
            require(bytes.size >= width * height) { "too few bytes for $width x $height" }
            return InputImage(width, height, rotationDegrees, bytes.copyOf(width * height))
        }

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luma = ByteArray(w * h)
            for (row in 0 until h) for (col in 0 until w) {
                val at = row * plane.rowStride + col * plane.pixelStride
                // Formats other than YUV_420_888 are read as interleaved R, G, B bytes per pixel;
                // ML Kit also takes JPEG images, whose compressed plane is not decoded here.
                luma[row * w + col] = if (image.format == ImageFormat.YUV_420_888) buffer.get(at) else {
                    val r = buffer.get(at).toInt() and 0xff
                    val g = buffer.get(at + 1).toInt() and 0xff
                    val b = buffer.get(at + 2).toInt() and 0xff
                    ((r * 299 + g * 587 + b * 114) / 1000).toByte()
                }
            }
            return InputImage(w, h, rotationDegrees, luma)
        }
    }
}
