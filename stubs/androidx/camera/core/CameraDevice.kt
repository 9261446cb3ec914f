// Stand-in for CameraX at the boundary the camera views call (androidx.camera.*): no camera device
// runs here, so the "camera" sees an image the host's side sets (a plain generated frame when none
// is set). Bound use cases get that frame: previews show nothing, analysers get its pixels in the
// asked format at 10 fps, a photo is it written as a JPEG of the asked quality, a recording writes a
// file of its frames. Flash, torch, zoom and focus calls are kept and answered.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color

/** The host's side: what the camera sees. */
object CameraDevice {
    @Volatile var image: Bitmap? = null

    /** How far the sensor is turned from the upright picture, as analysis frames report it. */
    @Volatile var rotationDegrees: Int = 0

    /** The lens the camera was last bound with. */
    @Volatile var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /** The current frame: the set image, or a plain generated one. */
    fun frame(): Bitmap = image ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.rgb(96, 96, 96)) }
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var facing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int): Builder = apply { facing = lensFacing }
        fun build(): CameraSelector = CameraSelector(facing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build(): FocusMeteringAction = FocusMeteringAction(point)
    }
}

class MeteringPoint(val x: Float, val y: Float)

/** Makes points in the sensor's coordinates, each from 0 to 1. */
abstract class MeteringPointFactory {
    abstract fun createPoint(x: Float, y: Float): MeteringPoint
}
