// Stand-in for CameraX's video recording (see ../core/CameraDevice.kt): a recording collects the
// camera's frames while bound and, when stopped, writes them to the file one JPEG after another and
// finalizes with its duration.
package androidx.camera.video

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.camera.core.CameraDevice
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor(val name: String) {
    companion object {
        @JvmField val SD = Quality("SD")
        @JvmField val HD = Quality("HD")
        @JvmField val FHD = Quality("FHD")
    }
}

class QualitySelector private constructor(val quality: Quality) {
    companion object {
        @JvmStatic fun from(quality: Quality): QualitySelector = QualitySelector(quality)
    }
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build(): FileOutputOptions = FileOutputOptions(file)
    }
}

class Recorder private constructor(val qualitySelector: QualitySelector?) {
    @Volatile internal var bound = false
    private var active: Recording? = null

    class Builder {
        private var selector: QualitySelector? = null
        fun setQualitySelector(selector: QualitySelector): Builder = apply { this.selector = selector }
        fun build(): Recorder = Recorder(selector)
    }

    fun prepareRecording(context: Context, options: FileOutputOptions): PendingRecording = PendingRecording(context, this, options)

    internal fun start(recording: Recording) { active = recording }
    internal fun frame() { active?.frame() }
    internal fun finished(recording: Recording) { if (active === recording) active = null }
}

class VideoCapture<T> private constructor(val output: Recorder) : UseCase() {
    companion object {
        @JvmStatic fun withOutput(output: Recorder): VideoCapture<Recorder> = VideoCapture(output)
    }
}

class PendingRecording internal constructor(private val context: Context, private val recorder: Recorder, private val options: FileOutputOptions) {
    private var audio = false

    /** Throws without the RECORD_AUDIO permission, as CameraX does. */
    fun withAudioEnabled(): PendingRecording {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO permission is not granted")
        }
        audio = true
        return this
    }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        check(recorder.bound) { "Recorder is not bound" }
        return Recording(recorder, options, executor, listener).also { recorder.start(it); executor.execute { listener.accept(VideoRecordEvent.Start()) } }
    }
}

class Recording internal constructor(private val recorder: Recorder, private val options: FileOutputOptions, private val executor: Executor, private val listener: Consumer<VideoRecordEvent>) {
    private val startedAt = SystemClock.uptimeMillis()
    private val frames = ByteArrayOutputStream()
    private var stopped = false

    internal fun frame() {
        // The file gets the frames' JPEGs back to back, with no audio even after withAudioEnabled
        // and no regard for the quality selector, where CameraX writes an encoded video at the
        // selected quality.
        if (!stopped) CameraDevice.frame().compress(Bitmap.CompressFormat.JPEG, 70, frames)
    }

    fun stop() {
        if (stopped) return
        stopped = true
        recorder.finished(this)
        // The whole file is written on the calling thread before stop returns; only the Finalize
        // event, with the duration converted from ms to ns, goes through the executor.
        options.file.parentFile?.mkdirs()
        options.file.writeBytes(frames.toByteArray())
        val duration = SystemClock.uptimeMillis() - startedAt
        executor.execute { listener.accept(VideoRecordEvent.Finalize(options.file, duration * 1_000_000)) }
    }

    fun close() = stop()
}

open class VideoRecordEvent internal constructor() {
    class Start internal constructor() : VideoRecordEvent()
    class Finalize internal constructor(val outputFile: File, val recordedDurationNanos: Long) : VideoRecordEvent()
}
