/*
 * Hosts a full-size CameraX preview, binds preview, still capture and frame analysis to the view's
 * own lifecycle, and runs ML Kit face detection on analysed frames. Module code injects a callback
 * with setEventCallback, then calls start(). Results leave as JSON strings through emit: "ready",
 * a "face" event per detected frame, "capture" after takePhoto, and "error" with numeric codes.
 * Setters store values that bindCamera reads on every rebind. Zoom, torch, mirror and detection
 * apply at once, while JPEG quality applies only at the next bind. Attaching to a window moves the
 * lifecycle to RESUMED, detaching returns it to CREATED, and releaseCamera ends it as DESTROYED.
 */
package uts.sdk.modules.alexFaceCapture

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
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
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import io.dcloud.uts.Date
import io.dcloud.uts.toString

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Acts as its own LifecycleOwner, so bindToLifecycle opens the camera only while this view is
 * attached, not while it merely exists.
 */
class AlexFaceCaptureNativeView : FrameLayout, LifecycleOwner {

	/** 事件回调：由模块侧注入 */
	private var eventCallback : ((type : String, payload : String) -> Unit)? = null

	private val ctx : Context
	/**
	 * Created in the constructor at CREATED, so use cases bound before the view is attached stay
	 * closed until onAttachedToWindow raises the state.
	 */
	private val lifecycleRegistry  = LifecycleRegistry(this)
	override val lifecycle : Lifecycle
		get() = this.lifecycleRegistry

	// ===== 状态 =====
	private var cameraProvider : ProcessCameraProvider? = null
	private var camera : Camera? = null
	private var preview : Preview? = null
	private var imageCapture : ImageCapture? = null
	private var imageAnalysis : ImageAnalysis? = null
	private var previewView : PreviewView? = null
	private var detector : FaceDetector? = null
	private var analysisExecutor : ExecutorService? = null
	/**
	 * Used to hop onto the main thread for unbinding, rebinding and for errors raised on the
	 * analysis thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Set only inside start's provider listener and cleared by stop. setPosition and switchCamera
	 * rebind only while it is true.
	 */
	private var started = false
	private var positionFront = true
	private var torchOn = false
	private var zoomRatio = 1.0f
	/**
	 * Clamped to 1..100 only when bindCamera builds the capture use case. For example, 0 becomes 1
	 * and 150 becomes 100.
	 */
	private var photoQuality = 90
	/**
	 * Read both when a photo is saved and when a face box is reported, so the photo and the box
	 * flip together, and only for the front lens.
	 */
	private var mirror = true
	private var base64Enabled = false
	private var detectEnabled = true

	/** 帧级互斥：上一帧未处理完则丢弃新帧,保证实时性 */
	private var processing = false

	constructor(context: Context) : super(context) {
		this.ctx = context
		this.lifecycleRegistry.markState(state = Lifecycle.State.CREATED)

		this.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

		// 预览视图：铺满自身
		val pv = PreviewView(context)
		// COMPATIBLE mode renders the preview through a TextureView instead of a SurfaceView.
		pv.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)
		pv.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		this.previewView = pv
		this.addView(pv)

		// 原生层统一拦截预览点击触发点按对焦
		this.attachTapFocus(pv)

		// Built once per view. After releaseCamera closes it and sets it to null, every frame is
		// closed without detection.
		this.detector = this.buildDetector()
	}

	/** 构建ML Kit人脸检测器(FAST模式+轮廓+表情,实时友好) */
	private fun buildDetector() : FaceDetector {
		// Classification supplies the eye and smile probabilities, and contours supply the lip
		// points read by calcMouthOpen. Faces smaller than 0.1 of the image are ignored.
		val options = FaceDetectorOptions.Builder()
			.setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
			.setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
			.setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
			.setMinFaceSize(0.1f)
			.build()
		return FaceDetection.getClient(options)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		this.lifecycleRegistry.markState(state = Lifecycle.State.RESUMED)
	}

	override fun onDetachedFromWindow() {
		this.lifecycleRegistry.markState(state = Lifecycle.State.CREATED)
		super.onDetachedFromWindow()
	}

	// ===== 模块侧注入事件回调 =====

	fun setEventCallback(cb : (type : String, payload : String) -> Unit) {
		this.eventCallback = cb
	}

	// ===== props 设置接口 =====

	fun setPosition(pos : String) {
		// Any value other than "front", including an unknown string, selects the back lens.
		val front = (pos == "front")
		// Rebinds only on a real change and only once started. Unlike switchCamera, it rebinds
		// synchronously on the caller's thread.
		if (front != this.positionFront) {
			this.positionFront = front
			if (this.started) {
				this.bindCamera()
			}
		}
	}

	fun setZoom(ratio : Number) {
		// Before the first bind the camera is null, so the value is only stored and bindCamera
		// applies it later.
		this.zoomRatio = ratio.toFloat()
		this.camera?.getCameraControl()?.setZoomRatio(this.zoomRatio)
	}

	fun setTorch(on : Boolean) {
		this.torchOn = on
		this.camera?.getCameraControl()?.enableTorch(on)
	}

	fun setPhotoQuality(quality : Number) {
		this.photoQuality = quality.toInt()
	}

	fun setMirror(value : Boolean) {
		this.mirror = value
	}

	fun setBase64Enabled(value : Boolean) {
		this.base64Enabled = value
	}

	fun setDetectEnabled(value : Boolean) {
		this.detectEnabled = value
	}

	// ===== 组件/命令接口 =====

	/** 启动相机与人脸检测(绑定Preview+Analysis+Capture) */
	fun start() {
		if (this.started) return
		val self = this
		// The provider arrives asynchronously. Its listener runs on the main executor, where
		// binding and the "ready" event happen.
		val providerFuture = ProcessCameraProvider.getInstance(this.ctx)
		providerFuture.addListener(object : Runnable {
			override fun run() {
				try {
					val provider = providerFuture.get()
					self.cameraProvider = provider
					self.bindCamera()
					self.started = true
					self.emit("ready", "{}")
				} catch (e : Throwable) {
					// Error code 2000 covers failure to obtain the provider. Bind failures are
					// reported separately by bindCamera as 2010.
					self.emit("error", errJson(2000, "face camera start failed: " + e))
				}
			}
		}, ContextCompat.getMainExecutor(this.ctx))
	}

	fun stop() {
		// Cleared immediately so that later prop changes stop rebinding. The unbind itself is
		// posted to the main thread.
		this.started = false
		val self = this
		mainHandler.post(object : Runnable {
			override fun run() {
				try {
					self.cameraProvider?.unbindAll()
				} catch (e : Throwable) {
					self.emit("error", errJson(2011, "stop failed: " + e))
				}
			}
		})
	}

	fun switchCamera() {
		// Toggled even when not started, so the next start opens the other lens.
		this.positionFront = !this.positionFront
		if (this.started) {
			val self = this
			mainHandler.post(object : Runnable {
				override fun run() {
					self.bindCamera()
				}
			})
		}
	}

	/**
	 * Stops, shuts down the analysis thread and closes the detector. The lifecycle then reaches
	 * DESTROYED, which is terminal for a LifecycleOwner.
	 */
	fun releaseCamera() {
		this.stop()
		try {
			this.analysisExecutor?.shutdown()
		} catch (e : Throwable) {
		}
		this.analysisExecutor = null
		try {
			this.detector?.close()
		} catch (e : Throwable) {
		}
		this.detector = null
		this.camera = null
		this.cameraProvider = null
		this.lifecycleRegistry.markState(state = Lifecycle.State.DESTROYED)
	}

	fun takePhoto() {
		// Null until a bind succeeds, and reset to null by a failed bind. Either case is reported
		// as 2002.
		val capture = this.imageCapture
		if (capture == null) {
			this.emit("error", errJson(2002, "camera not ready"))
			return
		}
		// Each photo gets a new file named face_<millis>.jpg under the cache folder chosen by
		// newMediaFile.
		val file = this.newMediaFile("face", ".jpg")
		val metadata = ImageCapture.Metadata()
		// 前置镜像补偿(与预览视觉一致)
		metadata.setReversedHorizontal(this.positionFront && this.mirror)
		val outputOptions = ImageCapture.OutputFileOptions.Builder(file)
			.setMetadata(metadata)
			.build()
		val self = this
		// The callbacks run on the main executor. A saved file becomes a "capture" event with its
		// path, size and optional base64.
		capture.takePicture(outputOptions, ContextCompat.getMainExecutor(this.ctx),
			object : ImageCapture.OnImageSavedCallback {
				override fun onImageSaved(results : ImageCapture.OutputFileResults) {
					self.emitImageFile("capture", file)
				}
				override fun onError(exc : ImageCaptureException) {
					self.emit("error", errJson(2003, "takePhoto failed: " + exc.message))
				}
			}
		)
	}

	/**
	 * Takes coordinates normalised to 0..1 and scales them back to preview pixels. For example,
	 * (0.5, 0.5) on a 1080x1920 view becomes (540, 960). Silently does nothing without a camera or
	 * on error.
	 */
	fun focus(x : Number, y : Number) {
		val cam = this.camera
		if (cam != null) {
			try {
				// x,y为0~1归一化自身坐标系,由预览视图的工厂换算为传感器坐标(含旋转、裁剪与镜像)
				val pv = this.previewView!!
				val factory = pv.getMeteringPointFactory()
				val point = factory.createPoint(x.toFloat() * pv.getWidth(), y.toFloat() * pv.getHeight())
				val action = FocusMeteringAction.Builder(point).build()
				cam.getCameraControl().startFocusAndMetering(action)
			} catch (e : Throwable) {
			}
		}
	}

	/** 在原生层接管预览点击对焦(触点归一化交由focus) */
	private fun attachTapFocus(pv : PreviewView) {
		pv.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v : View, event : MotionEvent) : Boolean {
				// Returning true on DOWN is what lets this listener receive the matching UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return true
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					val w = v.getWidth()
					val h = v.getHeight()
					// Skips taps before layout, when a zero size would divide by zero.
					if (w > 0 && h > 0) {
						val nx = event.getX() / w
						val ny = event.getY() / h
						// Normalises the tap by the view size. focus multiplies it back, so the
						// point lands where the user touched.
						this@AlexFaceCaptureNativeView.focus(nx.toDouble(), ny.toDouble())
					}
					return true
				}
				return false
			}
		})
	}

	// ===== 内部能力 =====

	/** 绑定Preview + ImageCapture + ImageAnalysis(人脸检测) */
	private fun bindCamera() {
		// Needs the provider from start. Before then it returns without doing anything.
		val provider = this.cameraProvider
		val pv = this.previewView
		if (provider == null || pv == null) return
		try {
			// Clears every previous binding so that a lens switch or rebind never competes with
			// old use cases.
			provider.unbindAll()
			val selector = CameraSelector.Builder()
				.requireLensFacing(if (this.positionFront) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
				.build()

			val previewUse = Preview.Builder().build()
			previewUse.setSurfaceProvider(pv.getSurfaceProvider())

			val quality = if (this.photoQuality < 1) 1 else this.photoQuality
			val capture = ImageCapture.Builder()
				.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
				.setJpegQuality(if (quality > 100) 100 else quality)
				.build()

			// KEEP_ONLY_LATEST discards stale frames, so analysis never falls behind the live
			// preview.
			val analysis = ImageAnalysis.Builder()
				.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
				.build()
			// One single-thread executor is reused across rebinds, so analyzeFrame never runs
			// concurrently with itself.
			if (this.analysisExecutor == null) {
				this.analysisExecutor = Executors.newSingleThreadExecutor()
			}
			val self = this
			analysis.setAnalyzer(this.analysisExecutor!!, object : ImageAnalysis.Analyzer {
				override fun analyze(image : ImageProxy) {
					self.analyzeFrame(image)
				}
			})

			// A rebind creates a fresh Camera, which starts at default zoom and torch. Both are
			// re-applied just after.
			val cam = provider.bindToLifecycle(this, selector, previewUse, analysis, capture)
			this.preview = previewUse
			this.imageAnalysis = analysis
			this.imageCapture = capture
			this.camera = cam
			cam.getCameraControl().setZoomRatio(this.zoomRatio)
			cam.getCameraControl().enableTorch(this.torchOn)
		} catch (e : Throwable) {
			// Clears the handles so that takePhoto reports "camera not ready" instead of using a
			// stale capture.
			this.camera = null
			this.imageCapture = null
			this.imageAnalysis = null
			this.emit("error", errJson(2010, "bindCamera failed: " + e))
		}
	}

	/** 逐帧人脸检测(ML Kit异步回调) */
	private fun analyzeFrame(image : ImageProxy) {
		val det = this.detector
		val mediaImg = image.getImage()
		// Every early exit must close the ImageProxy, or CameraX stops delivering frames.
		if (det == null || mediaImg == null || !this.detectEnabled || this.processing) {
			image.close()
			return
		}
		// Cleared in the complete listener, which runs after either success or failure. Until
		// then, every new frame is dropped.
		this.processing = true
		val width = image.getWidth()
		val height = image.getHeight()
		val rotation = image.getImageInfo().getRotationDegrees()
		try {
			val inputImage = InputImage.fromMediaImage(mediaImg, rotation)
			val self = this
			det.process(inputImage)
				.addOnSuccessListener(fun(faces : List<Face>) {
					// 旋转后实际坐标系的宽高
					val swap = (rotation == 90 || rotation == 270)
					// ML Kit reports boxes in the upright image. For example, a 640x480 frame
					// rotated 90 degrees gives frameW 480 and frameH 640.
					val frameW = (if (swap) height else width).toDouble()
					val frameH = (if (swap) width else height).toDouble()
					try {
						// 取最大人脸
						var count = 0
						var best : Face? = null
						var bestArea = 0
						// Keeps the largest box by area. On a tie the earlier face stays, because
						// the comparison is strict.
						for (f in faces) {
							count += 1
							val b = f.getBoundingBox()
							val area = b.width() * b.height()
							if (best == null || area > bestArea) {
								bestArea = area
								best = f
							}
						}
						// With no faces, a fixed payload is sent: zeros, and -1 for the eye and
						// smile probabilities.
						if (best == null || count == 0) {
							self.emit("face", "{\"faces\":0,\"hasFace\":false,\"boxX\":0,\"boxY\":0,\"boxW\":0,\"boxH\":0,\"angleX\":0,\"angleY\":0,\"angleZ\":0,\"leftEye\":-1,\"rightEye\":-1,\"smile\":-1,\"mouthOpen\":0}")
							return
						}
						val box = best.getBoundingBox()
						var bx = box.left.toDouble() / frameW
						val by = box.top.toDouble() / frameH
						val bw = box.width().toDouble() / frameW
						val bh = box.height().toDouble() / frameH
						// 前置镜像:box x轴镜像以匹配预览
						if (self.positionFront && self.mirror) {
							// Mirrors the box horizontally. For example, bx 0.1 with bw 0.3
							// becomes 0.6, so the box keeps its width.
							bx = 1.0 - bx - bw
						}
						val ax = best.getHeadEulerAngleX().toDouble()
						val ay = best.getHeadEulerAngleY().toDouble()
						val az = best.getHeadEulerAngleZ().toDouble()
						// 眼睛/微笑ML Kit未返回时给-1
						val le = if (best.getLeftEyeOpenProbability() != null) best.getLeftEyeOpenProbability()!!.toDouble() else -1.0
						val re = if (best.getRightEyeOpenProbability() != null) best.getRightEyeOpenProbability()!!.toDouble() else -1.0
						val sm = if (best.getSmilingProbability() != null) best.getSmilingProbability()!!.toDouble() else -1.0
						// 张嘴由上下唇轮廓Y间距 / 人脸框高 推算
						val mouth = self.calcMouthOpen(best, box)

						val sb = StringBuilder()
						sb.append("{\"faces\":").append(count.toString(10))
						// True only when exactly one face is found. With two faces it is false,
						// yet the largest box is still filled in.
						sb.append(",\"hasFace\":").append(if (count == 1) "true" else "false")
						sb.append(",\"boxX\":").append(bx.toString(10))
						sb.append(",\"boxY\":").append(by.toString(10))
						sb.append(",\"boxW\":").append(bw.toString(10))
						sb.append(",\"boxH\":").append(bh.toString(10))
						sb.append(",\"angleX\":").append(ax.toString())
						sb.append(",\"angleY\":").append(ay.toString())
						sb.append(",\"angleZ\":").append(az.toString())
						sb.append(",\"leftEye\":").append(le.toString(10))
						sb.append(",\"rightEye\":").append(re.toString(10))
						sb.append(",\"smile\":").append(sm.toString(10))
						sb.append(",\"mouthOpen\":").append(mouth.toString(10))
						sb.append('}')
						self.emit("face", sb.toString())
					} catch (e : Throwable) {
						self.emit("error", errJson(2201, "face parse failed: " + e))
					}
				})
				.addOnFailureListener(fun(e : Exception) {
					// Detector failure emits 2202. The complete listener still resets processing
					// and closes the frame.
					self.emit("error", errJson(2202, "face detect failed: " + e))
				})
				.addOnCompleteListener(fun(task : com.google.android.gms.tasks.Task<List<Face>>) {
					self.processing = false
					image.close()
				})
		} catch (e : Throwable) {
			// This path runs on the analysis thread, so the error is posted to the main thread
			// instead of emitted directly.
			this.processing = false
			image.close()
			this.emitOnMain("error", errJson(2203, "face input failed: " + e))
		}
	}

	/** 由上下唇轮廓Y间距/人脸框高估算张嘴程度 */
	private fun calcMouthOpen(face : Face, box : Rect) : Number {
		// Compares the mean y of the upper lip's bottom contour with the mean y of the lower lip's
		// top contour, divided by the box height. For example, means 300 and 312 with a height of
		// 240 give 0.05.
		try {
			val top = face.getContour(com.google.mlkit.vision.face.FaceContour.UPPER_LIP_BOTTOM)
			val bot = face.getContour(com.google.mlkit.vision.face.FaceContour.LOWER_LIP_TOP)
			// Missing contours, empty contours, a non-positive height or any exception all return
			// 0. So 0 means either a closed mouth or unknown.
			if (top == null || bot == null) return 0
			var ySumTop = 0.0
			var n1 = 0
			for (pt in top.points) {
				ySumTop += pt.y.toDouble()
				n1 += 1
			}
			var ySumBot = 0.0
			var n2 = 0
			for (pt in bot.points) {
				ySumBot += pt.y.toDouble()
				n2 += 1
			}
			if (n1 == 0 || n2 == 0) return 0
			val gap = io.dcloud.uts.Math.abs(ySumBot / n2 - ySumTop / n1)
			val h = box.height().toDouble()
			if (h <= 0) return 0
			return gap.toDouble() / h
		} catch (e : Throwable) {
			return 0
		}
	}

	/** 编码图片文件事件payload(路径/base64/宽高) */
	private fun emitImageFile(event : String, file : File) {
		var w = 0
		var h = 0
		try {
			val opts = BitmapFactory.Options()
			// Reads only the image header to get the width and height, without decoding any
			// pixels.
			opts.inJustDecodeBounds = true
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts)
			w = opts.outWidth
			h = opts.outHeight
		} catch (e : Throwable) {
		}
		var base64 = ""
		if (this.base64Enabled) {
			try {
				val raf = RandomAccessFile(file, "r")
				// Loads the whole JPEG into memory in one array sized from the file length.
				val buf = ByteArray(file.length().toInt())
				raf.readFully(buf)
				raf.close()
				base64 = Base64.encodeToString(buf, Base64.NO_WRAP)
			} catch (e : Throwable) {
				// On an encoding failure the error is emitted first, then the "capture" event
				// still follows with an empty base64.
				this.emit("error", errJson(2004, "face base64 encode failed: " + e))
			}
		}
		val sb = StringBuilder()
		sb.append("{\"path\":\"file://").append(file.getAbsolutePath()).append("\"")
		sb.append(",\"base64\":\"").append(base64).append("\"")
		sb.append(",\"width\":").append(w.toString())
		sb.append(",\"height\":").append(h.toString())
		sb.append('}')
		this.emit(event, sb.toString())
	}

	// ===== 基础工具 =====

	private fun newMediaFile(prefix : String, ext : String) : File {
		// Prefers the external cache and falls back to internal cache when no external storage is
		// available.
		val base = this.ctx.getExternalCacheDir()
		val dir = File(if (base != null) base else this.ctx.getCacheDir(), "alex-face-capture")
		if (!dir.exists()) {
			dir.mkdirs()
		}
		// The millisecond timestamp is the only thing that makes each file name unique.
		val stamp = Date.now().toString(10)
		return File(dir, prefix + "_" + stamp + ext)
	}

	private fun errJson(code : Number, message : String) : String {
		// Swaps double quotes for single quotes so the message cannot end the JSON string early.
		val m = message.replace("\"", "'")
		return "{\"code\":" + code.toString() + ",\"message\":\"" + m + "\"}"
	}

	/** 事件上抛：经模块侧回调回传 */
	private fun emit(event : String, payload : String) {
		// Invokes the callback synchronously on the current thread. Events are dropped when no
		// callback is set.
		if (this.eventCallback != null) {
			this.eventCallback!!(event, payload)
		}
	}

	/** 子线程事件切回主线程上抛 */
	private fun emitOnMain(event : String, payload : String) {
		val self = this
		// Used only where code runs off the main thread, so the callback always sees main-thread
		// delivery for those errors.
		mainHandler.post(object : Runnable {
			override fun run() {
				self.emit(event, payload)
			}
		})
	}
}
