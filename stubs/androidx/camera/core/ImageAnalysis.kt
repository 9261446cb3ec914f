// Stand-in for CameraX's ImageAnalysis (see CameraDevice.kt): the analyser gets the camera's frame
// in the asked format; with KEEP_ONLY_LATEST a new frame comes only after the last was closed.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor(val backpressureStrategy: Int, val outputImageFormat: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var open = false
    @Volatile internal var rotationDegrees = 0

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() { analyzer = null }

    /** One frame to the analyser, unless it still holds the last one. */
    internal fun deliver() {
        val a = analyzer ?: return
        val e = executor ?: return
        if (open) return
        open = true
        val frame = FrameImageProxy(CameraDevice.frame(), outputImageFormat, rotationDegrees) { open = false }
        try {
            e.execute { a.analyze(frame) }
        } catch (x: java.util.concurrent.RejectedExecutionException) {
            open = false
        }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        private var format = OUTPUT_IMAGE_FORMAT_YUV_420_888
        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }
        fun setOutputImageFormat(format: Int): Builder = apply { this.format = format }
        fun build(): ImageAnalysis = ImageAnalysis(strategy, format)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
