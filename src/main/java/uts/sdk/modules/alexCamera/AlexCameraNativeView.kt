/*
 * Hosts a CameraX preview inside a FrameLayout and acts as its own LifecycleOwner, so the bound
 * use cases follow the view's attach and detach and the releaseCamera call. start obtains the
 * camera provider and binds preview, photo capture and frame analysis. startRecord swaps those for
 * preview plus video, and the Finalize event of the recording swaps them back while the camera is
 * started. A main-thread Handler raises a flag at a fixed interval, and the analysis thread turns
 * the next frame into a JPEG snapshot. Results and failures leave as (event name, JSON string)
 * pairs through one callback.
 */
package uts.sdk.modules.alexCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import io.dcloud.uts.Date
import io.dcloud.uts.minus
import io.dcloud.uts.parseInt
import io.dcloud.uts.replace
import io.dcloud.uts.toString

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Alex UTS/uni-app 相机容器（CameraX 实现）。
 *
 * - 仅做 View + 控制器：预览容器、触摸对焦、对外控制 API。
 * - 所有落盘文件（拍照 / 录像 / 识别帧快照）走应用缓存目录 `<externalCache>/alex-camera`。
 */
class AlexCameraNativeView(context: Context) : FrameLayout(context), LifecycleOwner {

    // ---- LifecycleOwner ----
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * CameraX runs the use cases bound to this owner only while the state is at least STARTED, so
     * the states set in init, in the attach and detach hooks, and in releaseCamera decide when
     * frames flow.
     */
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Used to move work and events onto the main thread, to post camera rebinding, and to time the
     * snapshot loop.
     */
    private var mainHandler: Handler
    /**
     * Created on the first bind and reused by later binds, so there is one analysis thread until
     * releaseCamera shuts it down.
     */
    private var analysisExecutor: ExecutorService? = null

    // ---- CameraX ----
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Holds the recording between startRecord and its Finalize event; stopRecord needs it to end
     * the recording.
     */
    private var activeRecording: Recording? = null

    // ---- 状态 ----
    private var started: Boolean = false
    private var positionFront: Boolean = false      // false=后置
    private var flashMode: String = "off"           // off | on | auto | torch
    private var zoomRatio: Float = 1.0f
    private var resolution: String = "medium"       // 分辨率档位
    private var snapshotIntervalMs: Long = 0L       // 0 = 关闭
    private var snapshotQuality: Int = 80
    private var photoQuality: Int = 90
    private var tapFocusEnabled: Boolean = true
    private var mirror: Boolean = true
    private var base64Enabled: Boolean = false

    // ---- 快照节流 ----
    private var snapshotRunnable: Runnable? = null
    /**
     * Written on the main thread by the snapshot timer and cleared on the analysis thread; setting
     * it several times before a frame arrives still yields one snapshot.
     */
    private var wantSnapshot: Boolean = false

    // ---- 录像 ----
    private var isRecording: Boolean = false
    private var recordFile: File? = null
    /**
     * Fallback start time; onRecordFinalize subtracts it from Date.now() only when the file gives
     * no duration.
     */
    private var recordStartMs: Number = 0

    // ---- Views ----
    private lateinit var previewView: PreviewView

    // ---- 事件回调 ----
    private var eventCallback: ((String, String) -> Unit)? = null

    private lateinit var ctx: Context

    /**
     * The view starts in CREATED and is sized to fill its parent, with the preview filling it in
     * turn; tap focus is wired once here, and setTapFocus only toggles it later.
     */
    init {
        ctx = context
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        mainHandler = Handler(Looper.getMainLooper())
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        previewView = PreviewView(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        addView(previewView)
        attachTapFocus(previewView)
    }

    // ---- 生命周期钩子 ----
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Moving to RESUMED lets a camera bound earlier begin streaming once the view is on
        // screen.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED)
    }

    override fun onDetachedFromWindow() {
        // Dropping back to CREATED stops the camera without unbinding it, so reattaching resumes
        // the same binding.
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        super.onDetachedFromWindow()
    }

    // ====================================================================
    // 公开控制 API
    // ====================================================================

    fun setEventCallback(cb: (String, String) -> Unit) {
        eventCallback = cb
    }

    fun setPosition(pos: String) {
        // Any value other than "front" selects the back lens; nothing is rebound when the lens
        // does not change.
        val newFront = pos == "front"
        if (newFront != positionFront) {
            positionFront = newFront
            if (started) bindCamera()
        }
    }

    fun setResolution(level: String) {
        // Stored only; nothing in this class reads the level.
        resolution = level
    }

    fun setFlash(mode: String) {
        flashMode = mode
        // Applies right away when a camera and capture use case exist; otherwise the stored mode
        // is used by the next bind.
        applyFlash()
    }

    fun setZoom(ratio: Number) {
        zoomRatio = ratio.toFloat()
        // The ratio is also stored so every later bind, including the recording bind, applies it
        // again.
        camera?.cameraControl?.setZoomRatio(zoomRatio)
    }

    fun setSnapshot(intervalMs: Number, quality: Number) {
        snapshotIntervalMs = intervalMs.toLong()
        snapshotQuality = quality.toInt()
        // An interval of 0 or less stops the loop; any other value restarts the timer from zero.
        if (started) restartSnapshotLoop()
    }

    fun setPhotoQuality(q: Number) {
        val newQuality = q.toInt()
        if (newQuality == photoQuality) return
        photoQuality = newQuality
        // A started camera builds its photo use case again; a recording rebinds it when it ends.
        if (started && !isRecording) bindCamera()
    }

    fun setTapFocus(b: Boolean) {
        tapFocusEnabled = b
    }

    fun setMirror(b: Boolean) {
        mirror = b
    }

    fun setBase64Enabled(b: Boolean) {
        base64Enabled = b
    }

    fun start() {
        if (started) return
        // The provider arrives on a future; the listener runs on the main executor, so binding and
        // the ready event happen there.
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener(Runnable {
            try {
                cameraProvider = future.get()
                bindCamera()
                // Set only after a successful bind, so a failure reports error 1000 and leaves
                // start callable again.
                started = true
                restartSnapshotLoop()
                emit("ready", "{}")
            } catch (e: Throwable) {
                emit("error", errJson(1000, "camera start failed: ${e}"))
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    fun stop() {
        // The snapshot timer is stopped at once, while unbinding is posted to the main thread
        // after any work already queued there.
        stopSnapshotLoop()
        started = false
        mainHandler.post {
            try {
                cameraProvider?.unbindAll()
            } catch (e: Throwable) {
                emit("error", errJson(1011, "stop failed: ${e}"))
            }
        }
    }

    fun switchCamera() {
        // The lens flips even when stopped; the next start binds the new lens.
        positionFront = !positionFront
        if (started) {
            mainHandler.post { bindCamera() }
        }
    }

    fun releaseCamera() {
        stop()
        try { analysisExecutor?.shutdown() } catch (_: Throwable) {}
        analysisExecutor = null
        camera = null
        cameraProvider = null
        // DESTROYED is set after stop has queued its unbind, so the owner cannot restart the
        // cameras bound to it.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
    }

    // ----- 拍照 -----

    fun takePhoto() {
        val ic = imageCapture
        // Also the case while recording, because bindForRecording clears the capture use case.
        if (ic == null) {
            emit("error", errJson(1002, "camera not ready"))
            return
        }
        val f = newMediaFile("photo", ".jpg")
        val meta = ImageCapture.Metadata().apply {
            // 前置 + mirror=true 时，快门左右镜像修正（与预览一致）；mirror=false 则出原图
            isReversedHorizontal = positionFront && mirror
        }
        val options = ImageCapture.OutputFileOptions.Builder(f).setMetadata(meta).build()
        ic.takePicture(
            options,
            ContextCompat.getMainExecutor(ctx),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    // The photo event carries the file path, pixel size and, when enabled, base64.
                    emitImageFile("photo", f)
                }
                override fun onError(exc: ImageCaptureException) {
                    emit("error", errJson(1003, "takePhoto failed: ${exc.message}"))
                }
            }
        )
    }

    // ----- 录像 -----

    fun startRecord() {
        if (isRecording) return
        val provider = cameraProvider
        if (provider == null) {
            emit("error", errJson(1102, "camera not ready"))
            return
        }
        // Recording rebinds without analysis, so no snapshot could be produced; the loop is
        // restarted after the recording.
        stopSnapshotLoop()
        // Posted so the rebinding and recording start run on the main thread after pending work
        // such as a queued bind.
        mainHandler.post {
            try {
                bindForRecording()
                val vc = videoCapture
                if (vc == null) {
                    emit("error", errJson(1103, "video capture init failed"))
                    return@post
                }
                val f = newMediaFile("video", ".mp4")
                recordFile = f
                val options = FileOutputOptions.Builder(f).build()
                var pending: PendingRecording = vc.output.prepareRecording(ctx, options)
                try {
                    // If enabling audio throws, the recording goes on without sound.
                    pending = pending.withAudioEnabled()
                } catch (ignore: Throwable) { /* 开启音频失败时按无声录制继续 */ }
                activeRecording = pending.start(ContextCompat.getMainExecutor(ctx)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        // Finalize arrives after stop or after the recorder ends on its own, and
                        // is the single place that reports the result and restores the normal
                        // binding.
                        onRecordFinalize()
                    }
                }
                isRecording = true
                recordStartMs = Date.now()
                emit("recordstart", "{}")
            } catch (e: Throwable) {
                emit("error", errJson(1101, "startRecord failed: ${e}"))
                // The recording binding may have replaced preview, capture and analysis already.
                if (started) {
                    // Restores preview, photo and analysis with the current settings, then the
                    // snapshot timer.
                    bindCamera()
                    restartSnapshotLoop()
                }
            }
        }
    }

    fun stopRecord() {
        val rec = activeRecording
        if (rec == null || !isRecording) {
            emit("error", errJson(1104, "not recording"))
            return
        }
        try {
            // The stop returns at once; the recordstop event is emitted later from the Finalize
            // callback.
            rec.stop()
        } catch (e: Throwable) {
            emit("error", errJson(1106, "stopRecord failed: ${e}"))
        }
    }

    private fun bindForRecording() {
        val provider = cameraProvider ?: return
        // Unbinding first clears preview, capture and analysis, since the video binding replaces
        // them.
        provider.unbindAll()
        val selector = CameraSelector.Builder()
            .requireLensFacing(if (positionFront) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
            .build()
        val pr = Preview.Builder().build()
        pr.setSurfaceProvider(previewView.surfaceProvider)
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build()
        val vc = VideoCapture.withOutput(recorder)
        val newCamera = provider.bindToLifecycle(this, selector, pr, vc)
        preview = pr
        videoCapture = vc
        camera = newCamera
        // 拍照/分析用例置 null，录像期间不出帧
        imageCapture = null
        imageAnalysis = null
        // Zoom is applied to the new camera so recording keeps the zoom set before it.
        newCamera?.cameraControl?.setZoomRatio(zoomRatio)
    }

    private fun onRecordFinalize() {
        val f = recordFile
        // State is reset before the metadata read, so a failed read still allows a new recording.
        isRecording = false
        activeRecording = null
        // Duration starts as the wall-clock time since startRecord and is replaced by the file's
        // own duration when present; for example, a duration entry of "8432" gives 8432.
        var duration: Number = Date.now() - recordStartMs
        var width: Number = 0
        var height: Number = 0
        var path: String = ""
        if (f != null) {
            path = "file://${f.absolutePath}"
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(f.absolutePath)
                val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Width and height stay 0 when the file lacks those entries.
                width = if (w != null) parseInt(w) else 0
                height = if (h != null) parseInt(h) else 0
                if (d != null) duration = parseInt(d)
            } catch (e: Throwable) {
                emit("error", errJson(1105, "record metadata read failed: ${e}"))
            } finally {
                try { r.release() } catch (ignore: Throwable) {}
            }
        }
        // The path is empty when no file was recorded; the JSON is assembled by hand and the path
        // is inserted without escaping.
        emit("recordstop", "{\"path\":\"${path}\",\"duration\":${duration.toString(10)},\"width\":${width.toString(10)},\"height\":${height.toString(10)}}")
        // 录像结束后恢复预览分析，相机仍开启时
        if (started) {
            bindCamera()
            restartSnapshotLoop()
        }
    }

    // ----- 手动对焦 -----

    fun focus(x: Number, y: Number) {
        val cam = camera
        if (cam != null) {
            try {
                // x and y are fractions of the view, from 0 to 1. The preview's factory turns view
                // coordinates into the sensor's, with its rotation, crop and mirroring.
                val factory = previewView.meteringPointFactory
                // For example, x 0.5 and y 0.25 on a 1080×1920 view give the point (540, 480).
                val point = factory.createPoint(x.toFloat() * previewView.width, y.toFloat() * previewView.height)
                val action = FocusMeteringAction.Builder(point).build()
                cam.cameraControl.startFocusAndMetering(action)
                // The focus event is emitted as soon as the request is sent, not when focusing
                // ends; nothing happens without a camera, and errors are dropped.
                emit("focus", "{\"x\":${x.toString(10)},\"y\":${y.toString(10)}}")
            } catch (ignore: Throwable) {}
        }
    }

    // ====================================================================
    // 内部实现
    // ====================================================================

    private fun attachTapFocus(pv: PreviewView) {
        pv.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (!tapFocusEnabled) return false
                when (event.action) {
                    // Claiming DOWN is needed for the view to receive the matching UP, where
                    // focusing happens.
                    MotionEvent.ACTION_DOWN -> return true
                    MotionEvent.ACTION_UP -> {
                        val w = v.width
                        val h = v.height
                        // A view that is not laid out yet would give infinite or NaN fractions, so
                        // the tap is ignored then.
                        if (w > 0 && h > 0) {
                            // For example, a tap at (270, 960) on a 1080×1920 view gives (0.25,
                            // 0.5), the fractions focus expects.
                            val nx = (event.x / w).toDouble()
                            val ny = (event.y / h).toDouble()
                            focus(nx, ny)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })
    }

    /** 绑定预览 + 拍照 + 帧分析三用例。 */
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        try {
            // Each bind replaces everything bound to this owner, including the recording binding,
            // so lens changes and recovery simply call bindCamera again.
            provider.unbindAll()
            val selector = CameraSelector.Builder()
                .requireLensFacing(if (positionFront) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
                .build()

            // 预览
            val previewUse = Preview.Builder().build()
            previewUse.setSurfaceProvider(previewView.surfaceProvider)

            // 拍照用例：低延迟模式，按当前闪光灯设置
            val captureUse = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setJpegQuality(photoQuality.coerceIn(1, 100))
                .setFlashMode(
                    when (flashMode) {
                        "on" -> ImageCapture.FLASH_MODE_ON
                        "auto" -> ImageCapture.FLASH_MODE_AUTO
                        else -> ImageCapture.FLASH_MODE_OFF
                    }
                )
                .build()

            // 分析用例：只保留最新帧，快照直接走 ImageProxy
            val analysisUse = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build()

            // Reused across binds, so analyzers replaced by a rebind run on the same single
            // thread.
            if (analysisExecutor == null) analysisExecutor = Executors.newSingleThreadExecutor()
            analysisUse.setAnalyzer(analysisExecutor!!, object : ImageAnalysis.Analyzer {
                override fun analyze(image: ImageProxy) {
                    try {
                        if (wantSnapshot) {
                            // Cleared before handling, so one timer tick yields at most one
                            // snapshot, even when the frame fails.
                            wantSnapshot = false
                            handleSnapshotFrame(image)
                        }
                    } catch (e: Throwable) {
                        // The analyzer runs off the main thread, so errors are posted to keep
                        // every event on the main thread.
                        emitOnMain("error", errJson(1203, "snapshot frame failed: ${e}"))
                    } finally {
                        // With the keep-only-latest strategy, CameraX delivers no further frame
                        // until this one is closed, so it is closed on every path.
                        image.close()
                    }
                }
            })

            val newCamera = provider.bindToLifecycle(this, selector, previewUse, analysisUse, captureUse)
            preview = previewUse
            imageAnalysis = analysisUse
            imageCapture = captureUse
            camera = newCamera
            // 应用当前缩放
            newCamera?.cameraControl?.setZoomRatio(zoomRatio)
            // Sets the torch, which a fresh camera starts without, and repeats the capture flash
            // mode.
            applyFlash()
        } catch (e: Throwable) {
            // Clearing these makes takePhoto report "camera not ready" and makes applyFlash do
            // nothing until a later bind succeeds.
            camera = null
            imageCapture = null
            imageAnalysis = null
            emit("error", errJson(1010, "bindCamera failed: ${e}"))
        }
    }

    private fun applyFlash() {
        val cam = camera
        val ic = imageCapture
        if (ic != null) {
            // "torch" and unknown strings map to FLASH_MODE_OFF for the shutter; torch is handled
            // separately below.
            ic.flashMode = when (flashMode) {
                "on" -> ImageCapture.FLASH_MODE_ON
                "auto" -> ImageCapture.FLASH_MODE_AUTO
                else -> ImageCapture.FLASH_MODE_OFF
            }
        }
        // The torch is on only in "torch" mode, so switching to on, auto or off turns it off.
        cam?.cameraControl?.enableTorch(flashMode == "torch")
    }

    private fun restartSnapshotLoop() {
        stopSnapshotLoop()
        // For example, 500 sets the flag every 500 ms, and the first frame analyzed after each
        // tick becomes a snapshot.
        if (snapshotIntervalMs <= 0L) return
        val r = object : Runnable {
            override fun run() {
                wantSnapshot = true
                // The loop re-posts itself only while registered; stopSnapshotLoop clears this
                // field so a run already in progress does not schedule another.
                if (snapshotRunnable != null) {
                    mainHandler.postDelayed(snapshotRunnable!!, snapshotIntervalMs)
                }
            }
        }
        snapshotRunnable = r
        mainHandler.postDelayed(r, snapshotIntervalMs)
    }

    private fun stopSnapshotLoop() {
        snapshotRunnable?.let { mainHandler.removeCallbacks(it) }
        snapshotRunnable = null
        // Clears a pending request so a frame arriving after the stop produces no snapshot.
        wantSnapshot = false
    }

    /** 在分析回调线程内消费一帧，写盘 + 触发事件。 */
    private fun handleSnapshotFrame(image: ImageProxy) {
        val bitmap = imageProxyToBitmap(image) ?: run {
            emitOnMain("error", errJson(1201, "snapshot decode failed"))
            return
        }
        val out = ByteArrayOutputStream()
        // Compressed with the snapshot quality, separate from the photo quality used by the
        // capture use case.
        bitmap.compress(Bitmap.CompressFormat.JPEG, snapshotQuality, out)
        val bytes = out.toByteArray()
        val f = newMediaFile("snapshot", ".jpg")
        try {
            val fos = FileOutputStream(f)
            fos.write(bytes)
            fos.flush()
            fos.close()
        } catch (e: Throwable) {
            emitOnMain("error", errJson(1202, "snapshot save failed: ${e}"))
            return
        }
        var base64 = ""
        if (base64Enabled) {
            // The same bytes that went to disk are encoded, so the base64 matches the file.
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        emitOnMain(
            "snapshot",
            "{\"path\":\"file://${f.absolutePath}\",\"base64\":\"${base64}\",\"width\":${bitmap.width},\"height\":${bitmap.height}}"
        )
    }

    /** ImageProxy (RGBA_8888) → Bitmap，按需镜像，并按 imageInfo.rotationDegrees 旋正。 */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Bytes per row beyond the visible pixels; for example, a width of 640, pixel stride 4
            // and row stride 2592 give 32 bytes.
            val rowPadding = rowStride - pixelStride * image.width

            // The padding is added as extra pixels (32 / 4 = 8, so 648 wide) so the raw buffer
            // copies row by row without skewing.
            val bmp = Bitmap.createBitmap(
                image.width + rowPadding / pixelStride,
                image.height,
                Bitmap.Config.ARGB_8888
            )
            buffer.rewind()
            bmp.copyPixelsFromBuffer(buffer)

            val rotation = image.imageInfo.rotationDegrees
            val mtx = Matrix()
            // Mirroring is applied before rotation, matching the photo's horizontal flip for the
            // front camera.
            if (positionFront && mirror) mtx.postScale(-1f, 1f)
            if (rotation != 0) mtx.postRotate(rotation.toFloat())
            // The crop back to the image width drops the padding pixels, and the matrix rotates
            // the result upright, so its size can be swapped.
            return Bitmap.createBitmap(bmp, 0, 0, image.width, image.height, mtx, true)
        } catch (e: Throwable) {
            // Any failure yields null, which the caller reports as error 1201.
            return null
        }
    }

    /** 把拍照结果文件转成事件 JSON。 */
    private fun emitImageFile(event: String, file: File) {
        var bw: Number = 0
        var bh: Number = 0
        try {
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            // Reads only the header to get the size without decoding the pixels.
            BitmapFactory.decodeFile(file.absolutePath, opt)
            bw = opt.outWidth
            bh = opt.outHeight
        } catch (ignore: Throwable) {}

        var base64 = ""
        if (base64Enabled) {
            try {
                val raf = RandomAccessFile(file, "r")
                // The whole file is read into memory in one array whose size comes from the file
                // length.
                val bytes = ByteArray(file.length().toInt())
                raf.readFully(bytes)
                raf.close()
                base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Throwable) {
                // The photo event is still emitted after this error, with an empty base64 field.
                emit("error", errJson(1004, "photo base64 encode failed: ${e}"))
            }
        }
        emit(event, "{\"path\":\"file://${file.absolutePath}\",\"base64\":\"${base64}\",\"width\":${bw.toString(10)},\"height\":${bh.toString(10)}}")
    }

    private fun newMediaFile(prefix: String, ext: String): File {
        // Falls back to internal cache when external cache is unavailable; the directory is made
        // on demand.
        val dir = File(ctx.externalCacheDir ?: ctx.cacheDir, "alex-camera")
        if (!dir.exists()) dir.mkdirs()
        // Names combine the prefix and the current time, such as photo_<time>.jpg.
        val name = "${prefix}_${Date.now().toString(10)}${ext}"
        return File(dir, name)
    }

    // ---- 事件 ----

    private fun errJson(code: Number, message: String): String {
        // The message is placed in a JSON string literal, so double quotes are replaced with
        // single quotes; other characters go in unchanged.
        val safe = message.replace("\"", "'")
        return "{\"code\":${code.toString(10)},\"message\":\"${safe}\"}"
    }

    private fun emit(event: String, payload: String) {
        // With no callback set, events are dropped.
        eventCallback?.invoke(event, payload)
    }

    private fun emitOnMain(event: String, payload: String) {
        // Used by code on the analysis thread so the callback always runs on the main thread.
        mainHandler.post {
            emit(event, payload)
        }
    }
}
