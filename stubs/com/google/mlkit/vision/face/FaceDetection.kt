// Stand-in for ML Kit face detection (com.google.mlkit.vision.face), a model no package serves: it
// finds one "face" at the bounding box of what differs from the frame's background (its corner
// colour), none in an even frame; what it can't tell (probabilities, contours) stays null. Results
// come back through play-services Tasks.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

class FaceDetectorOptions private constructor(val performanceMode: Int, val classificationMode: Int, val contourMode: Int, val minFaceSize: Float) {
    class Builder {
        private var performance = PERFORMANCE_MODE_FAST
        private var classification = CLASSIFICATION_MODE_NONE
        private var contour = CONTOUR_MODE_NONE
        private var minFaceSize = 0.1f
        fun setPerformanceMode(mode: Int): Builder = apply { performance = mode }
        fun setClassificationMode(mode: Int): Builder = apply { classification = mode }
        fun setContourMode(mode: Int): Builder = apply { contour = mode }
        fun setMinFaceSize(size: Float): Builder = apply { minFaceSize = size }
        fun build(): FaceDetectorOptions = FaceDetectorOptions(performance, classification, contour, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) : AutoCloseable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Face>> = Tasks.call(worker) {
        check(!closed) { "detector is closed" }
        detect(image)
    }

    override fun close() { closed = true }

    private fun detect(image: InputImage): List<Face> {
        val w = image.rawWidth
        val h = image.rawHeight
        val background = image.luminance[0].toInt() and 0xff
        var left = w; var top = h; var right = -1; var bottom = -1; var count = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (Math.abs((image.luminance[y * w + x].toInt() and 0xff) - background) > 40) {
                count++
                if (x < left) left = x; if (x > right) right = x
                if (y < top) top = y; if (y > bottom) bottom = y
            }
        }
        // At most one face, only when at least 1% of pixels differ from the corner by over 40 and
        // the box spans minFaceSize of the raw width: at 100x100 and 0.1, 100 pixels and 10
        // columns.
        if (count * 100 < w * h || right + 1 - left < options.minFaceSize * w) return emptyList()
        // Boxes are given in the upright picture, as ML Kit gives them.
        val box = when (image.rotationDegrees) {
            90 -> Rect(h - 1 - bottom, left, h - top, right + 1)
            180 -> Rect(w - 1 - right, h - 1 - bottom, w - left, h - top)
            270 -> Rect(top, w - 1 - right, bottom + 1, w - left)
            else -> Rect(left, top, right + 1, bottom + 1)
        }
        return listOf(Face(box))
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "face-detector").also { it.isDaemon = true } }
    }
}

class Face internal constructor(private val boundingBox: Rect) {
    fun getBoundingBox(): Rect = boundingBox
    /**
     * Angles are always 0, probabilities and contours null whatever the options; ML Kit estimates
     * angles and fills the rest when classification or contours are on.
     */
    fun getHeadEulerAngleX(): Float = 0f
    fun getHeadEulerAngleY(): Float = 0f
    fun getHeadEulerAngleZ(): Float = 0f
    fun getLeftEyeOpenProbability(): Float? = null
    fun getRightEyeOpenProbability(): Float? = null
    fun getSmilingProbability(): Float? = null
    fun getContour(contourType: Int): FaceContour? = null
}

class FaceContour internal constructor(val faceContourType: Int, val points: List<PointF>) {
    companion object {
        const val UPPER_LIP_BOTTOM = 10
        const val LOWER_LIP_TOP = 11
    }
}
