// Stand-in for CameraX's camera provider (see ../core/CameraDevice.kt): binding use cases to a
// lifecycle opens the "camera"; while bound, analysers get a frame every 100 ms on the main looper's
// clock, until unbindAll or the owner is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.video.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val bound = ArrayList<UseCase>()
    private var owner: LifecycleOwner? = null
    val lensFacing: Int get() = androidx.camera.core.CameraDevice.lensFacing

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "lifecycle is destroyed" }
        this.owner = owner
        androidx.camera.core.CameraDevice.lensFacing = selector.lensFacing
        for (useCase in useCases) {
            bound.add(useCase)
            when (useCase) {
                is ImageCapture -> useCase.bound = true
                is ImageAnalysis -> useCase.rotationDegrees = androidx.camera.core.CameraDevice.rotationDegrees
                is VideoCapture<*> -> useCase.output.bound = true
            }
        }
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(::frame, 100)
        val control = CameraControl()
        return object : Camera {
            override fun getCameraControl(): CameraControl = control
        }
    }

    /**
     * Frames flow whatever the owner's state short of destroyed, and a destroyed owner is noticed
     * only at the next 100 ms tick. CameraX, by contrast, runs the camera only while the lifecycle
     * is at least started.
     */
    private fun frame() {
        if (owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) return unbindAll()
        for (useCase in bound.toList()) {
            when (useCase) {
                is ImageAnalysis -> useCase.deliver()
                is VideoCapture<*> -> useCase.output.frame()
            }
        }
        handler.postDelayed(::frame, 100)
    }

    fun unbindAll() {
        handler.removeCallbacksAndMessages(null)
        for (useCase in bound) {
            when (useCase) {
                is ImageCapture -> useCase.bound = false
                is VideoCapture<*> -> useCase.output.bound = false
            }
        }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(instance)
    }

    private class Ready<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): T = value
        override fun get(timeout: Long, unit: TimeUnit): T = value
    }
}
