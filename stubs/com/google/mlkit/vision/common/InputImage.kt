// Stand-in for ML Kit's input image (com.google.mlkit.vision.common.InputImage), whose detectors
// can't run here: the picture as its luminance, with its size and rotation.
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, val rotationDegrees: Int, val luminance: ByteArray) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luma = ByteArray(w * h)
            for (row in 0 until h) for (col in 0 until w) {
                val at = row * plane.rowStride + col * plane.pixelStride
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
