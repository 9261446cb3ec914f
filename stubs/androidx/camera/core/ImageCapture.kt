// Stand-in for CameraX's ImageCapture (see CameraDevice.kt): a photo is the camera's frame written
// as a JPEG of the asked quality, mirrored when the metadata asks for it.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor(val captureMode: Int, var flashMode: Int, val jpegQuality: Int) : UseCase() {
    @Volatile internal var bound = false

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        private var flashMode = FLASH_MODE_OFF
        private var jpegQuality = 95
        fun setCaptureMode(mode: Int): Builder = apply { captureMode = mode }
        fun setFlashMode(mode: Int): Builder = apply { flashMode = mode }
        fun setJpegQuality(quality: Int): Builder = apply { jpegQuality = quality }
        fun build(): ImageCapture = ImageCapture(captureMode, flashMode, jpegQuality)
    }

    class Metadata {
        @set:JvmName("setReversedHorizontalValue")
        var isReversedHorizontal = false

        fun setReversedHorizontal(value: Boolean) { isReversedHorizontal = value }
    }

    class OutputFileOptions private constructor(val file: File, val metadata: Metadata) {
        class Builder(private val file: File) {
            private var metadata = Metadata()
            fun setMetadata(metadata: Metadata): Builder = apply { this.metadata = metadata }
            fun build(): OutputFileOptions = OutputFileOptions(file, metadata)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /**
     * The JPEG is written on the calling thread before takePicture returns, and only the callback
     * goes through the executor. The capture and flash modes are stored but change nothing,
     * whereas CameraX captures in the background and fires the flash as its mode says.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!bound) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)) }
            return
        }
        var frame = CameraDevice.frame()
        if (options.metadata.isReversedHorizontal) {
            frame = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { preScale(-1f, 1f) }, false)
        }
        try {
            options.file.parentFile?.mkdirs()
            options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
            executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) }
        } catch (e: Exception) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, e.message ?: "write failed", e)) }
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }
}
