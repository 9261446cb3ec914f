/*
 * An Android view built on the SVGA player's image view that loads an SVGA animation from a web
 * URL, content URI, asset or file path and forwards player callbacks to a caller as named events
 * carrying frame and progress. Each loadSvga raises a generation counter, and parse results posted
 * back to the UI thread are dropped unless the view is live and the generation is unchanged, so
 * only the newest load is shown. Dynamic images and texts live in one SVGADynamicEntity that is
 * attached to every loaded video, and each change redraws it. dispose, which also runs on detach,
 * stops playback, frees the video and silences events until setEventCallback or loadSvga revives
 * the view.
 */
package uts.sdk.modules.alexSvga

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.util.AttributeSet
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGADynamicEntity
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.opensource.svgaplayer.utils.SVGARange
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

/**
 * Android SVGA 原生视图。
 *
 * 负责 SVGA 资源加载、动画控制和动态内容更新，并通过事件回调上报状态。
 */
class AlexSvgaNativeView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null
) : SVGAImageView(context, attrs), SVGACallback {
	private val parser: SVGAParser = SVGAParser(context.applicationContext)

	/**
	 * 动态图片和动态文本，每个组件实例各自持有一份。
	 */
	private val dynamicEntity: SVGADynamicEntity = SVGADynamicEntity()
	/**
	 * 记录当前是否已经进入释放流程。
	 */
	private var disposed = false

	/**
	 * 事件回调，把事件名、当前帧和进度转发给调用方。
	 */
	private var eventCallback: ((String, Int, Double) -> Unit)? = null

	/**
	 * Set only by the newest completed load; while it is null, start, range and frame-step calls
	 * do nothing.
	 */
	private var currentVideo: SVGAVideoEntity? = null

	/**
	 * 每次异步加载都会递增版本号。
	 *
	 * 快速切换资源时可据此丢弃过期的回调和事件，只保留最后一次有效请求。
	 */
	private var loadGeneration = 0

	/**
	 * 记录当前帧索引，供事件和查询接口读取。
	 */
	private var currentFrameValue = 0

	/**
	 * 记录当前进度值。
	 */
	private var currentPercentageValue = 0.0

	/**
	 * The view is its own SVGACallback, so the player's step, pause, repeat and finish notices
	 * reach emit.
	 */
	init {
		setCallback(this)
		scaleType = ScaleType.FIT_CENTER
		setClearsAfterDetached(true)
	}

	fun setEventCallback(callback: (String, Int, Double) -> Unit) {
		// Setting a callback revives a disposed view, so it can be reused after detach; dispose
		// dropped the player's callback, so it is set again, as loadSvga does.
		disposed = false
		eventCallback = callback
		setCallback(this)
	}

	fun setLoopCount(value: Int) {
		// Negative counts are clamped, so -3 becomes 0.
		loops = value.coerceAtLeast(0)
	}

	fun setClearAfterStop(value: Boolean) {
		setClearsAfterStop(value)
	}

	fun setFillModeName(value: String) {
		// Matching ignores case and surrounding spaces, so " Clear " selects Clear; unknown or
		// empty names fall back to Forward.
		fillMode = when (value.trim().lowercase()) {
			"forward" -> FillMode.Forward
			"backward" -> FillMode.Backward
			"clear" -> FillMode.Clear
			else -> FillMode.Forward
		}
	}

	fun setContentModeName(value: String) {
		// Several aliases map to each mode, e.g. "Cover" gives CENTER_CROP; unrecognised names
		// give FIT_CENTER, the default set in init.
		scaleType = when (value.trim().lowercase()) {
			"fill", "scaletofill", "stretch", "fitxy" -> ScaleType.FIT_XY
			"aspectfill", "scaleaspectfill", "cover", "centercrop" -> ScaleType.CENTER_CROP
			"center" -> ScaleType.CENTER
			else -> ScaleType.FIT_CENTER
		}
	}

	fun loadSvga(source: String, autoPlay: Boolean) {
		val normalized = source.trim()
		// Captured before any async work; a later loadSvga or dispose raises loadGeneration, which
		// makes every callback of this load stale.
		val generation = ++loadGeneration
		disposed = false
		setCallback(this)
		currentFrameValue = 0
		currentPercentageValue = 0.0
		// An empty source reports an error without stopping or freeing the video already shown.
		if (normalized.isEmpty()) {
			emit("error")
			return
		}
		stopAnimation(true)
		currentVideo?.clear()
		currentVideo = null
		val completion = object : SVGAParser.ParseCompletion {
			override fun onComplete(videoItem: SVGAVideoEntity) {
				post {
					// A stale result frees its own video, since nothing else will hold it.
					if (disposed || generation != loadGeneration) {
						videoItem.clear()
						return@post
					}
					currentVideo = videoItem
					setVideoItem(videoItem, dynamicEntity)
					emit("loaded")
					if (autoPlay) {
						// The delayed start checks again, because another load or dispose may
						// happen within the 30 ms.
						postDelayed({
							if (!disposed && generation == loadGeneration) {
								startAnimation(null, false)
							}
						}, 30)
					}
				}
			}

			override fun onError() {
				post {
					if (disposed || generation != loadGeneration) {
						return@post
					}
					emit("error")
				}
			}
		}
		// Catches synchronous failures such as a malformed URL or a missing file, reporting them
		// only if this load is still current.
		runCatching {
			when {
				normalized.startsWith("http://", true) || normalized.startsWith(
					"https://",
					true
				) -> {
					parser.decodeFromURL(URL(normalized), completion, null)
				}

				else -> {
					val stream = openInputStream(normalized)
					if (stream == null) {
						emit("error")
						return@loadSvga
					}
					parser.decodeFromInputStream(
						stream,
						cacheKey(normalized),
						completion,
						true,
						null,
						normalized
					)
				}
			}
		}.onFailure {
			if (!disposed && generation == loadGeneration) {
				emit("error")
			}
		}
	}

	fun nativeStartAnimation(reverse: Boolean) {
		if (currentVideo == null || disposed) {
			return
		}
		startAnimation(null, reverse)
	}

	fun nativeStartAnimationWithRange(location: Int, length: Int, reverse: Boolean) {
		val video = currentVideo ?: return
		// With 100 frames, location 90 and length 20 give start 90 and length 10; location 120
		// gives start 100 and length 0, so nothing plays.
		val safeStart = location.coerceIn(0, video.frames.coerceAtLeast(0))
		val safeLength = length.coerceIn(0, (video.frames - safeStart).coerceAtLeast(0))
		if (safeLength <= 0) {
			return
		}
		startAnimation(SVGARange(safeStart, safeLength), reverse)
	}

	fun nativePauseAnimation() {
		if (disposed) {
			return
		}
		pauseAnimation()
	}

	fun nativeStopAnimation(clear: Boolean) {
		if (disposed) {
			return
		}
		stopAnimation(clear)
	}

	/**
	 * Unlike the other controls, this is not skipped after dispose.
	 */
	fun nativeClear() {
		clear()
		invalidate()
	}

	fun nativeStepToFrame(frame: Int, andPlay: Boolean) {
		val video = currentVideo ?: return
		if (video.frames <= 0) {
			return
		}
		// With 50 frames, a request for frame 80 steps to frame 49.
		stepToFrame(frame.coerceIn(0, video.frames - 1), andPlay)
	}

	fun nativeStepToPercentage(percentage: Double, andPlay: Boolean) {
		// No loaded-video check here; a value of 1.5 is treated as 1.0.
		stepToPercentage(percentage.coerceIn(0.0, 1.0), andPlay)
	}

	fun setDynamicImagePath(path: String, key: String) {
		if (path.isBlank() || key.isBlank() || disposed) {
			return
		}
		// The image is decoded on the shared pool; if a new load or dispose happens first, the
		// bitmap is recycled instead of used, and a failed decode is ignored.
		val generation = loadGeneration
		imageExecutor.execute {
			val bitmap = decodeBitmap(path) ?: return@execute
			post {
				if (disposed || generation != loadGeneration) {
					bitmap.recycle()
					return@post
				}
				dynamicEntity.setDynamicImage(bitmap, key)
				refreshDynamicContent()
			}
		}
	}

	fun setDynamicTextValue(text: String, key: String) {
		if (key.isBlank() || disposed) {
			return
		}
		// Plain text always uses white, size 18 and the default typeface.
		val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.WHITE
			textSize = 18f
			typeface = Typeface.DEFAULT
		}
		dynamicEntity.setDynamicText(text, textPaint, key)
		refreshDynamicContent()
	}

	fun setDynamicStyledTextValue(
		text: String,
		key: String,
		color: String,
		fontSize: Double,
		fontWeight: String,
		shadowColor: String,
		shadowRadius: Double,
		shadowDx: Double,
		shadowDy: Double
	) {
		if (key.isBlank() || disposed) {
			return
		}
		// "bold" or a number of 600 or more gives bold; "500" or a non-number such as "heavy"
		// gives normal.
		val weightValue = fontWeight.trim().toIntOrNull() ?: 400
		val style =
			if (fontWeight.equals("bold", true) || weightValue >= 600) Typeface.BOLD else Typeface.NORMAL
		val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
			this.color = parseColor(color, Color.WHITE)
			// A non-positive size falls back to 18.
			textSize = if (fontSize > 0) fontSize.toFloat() else 18f
			typeface = Typeface.create(Typeface.DEFAULT, style)
			// A shadow is added only with a positive radius and a non-blank colour; an unparsable
			// shadow colour becomes transparent.
			if (shadowRadius > 0 && shadowColor.isNotBlank()) {
				setShadowLayer(
					shadowRadius.toFloat(),
					shadowDx.toFloat(),
					shadowDy.toFloat(),
					parseColor(shadowColor, Color.TRANSPARENT)
				)
			}
		}
		dynamicEntity.setDynamicText(text, textPaint, key)
		refreshDynamicContent()
	}

	fun nativeClearDynamicObjects() {
		dynamicEntity.clearDynamicObjects()
		refreshDynamicContent()
	}

	fun clearDynamicObjects() {
		nativeClearDynamicObjects()
	}

	/**
	 * Both values come from the last onStep and are reset to 0 by loadSvga.
	 */
	fun getCurrentFrame(): Int {
		return currentFrameValue
	}

	fun getCurrentPercentage(): Double {
		return currentPercentageValue
	}

	fun dispose() {
		if (disposed) {
			return
		}
		disposed = true
		// Pending parse and image callbacks see the raised generation and discard their results.
		loadGeneration += 1
		setCallback(null)
		stopAnimation(true)
		currentVideo?.clear()
		currentVideo = null
		clear()
	}

	override fun onFinished() {
		emit("finished")
	}

	override fun onRepeat() {
		emit("repeat")
	}

	override fun onPause() {
		emit("pause")
	}

	/**
	 * The stored values also serve as defaults for later events emitted without explicit frame or
	 * progress.
	 */
	override fun onStep(frame: Int, percentage: Double) {
		currentFrameValue = frame
		currentPercentageValue = percentage
		emit("change", frame, percentage)
	}

	override fun onDetachedFromWindow() {
		dispose()
		super.onDetachedFromWindow()
	}

	/**
	 * 统一事件出口，只有未释放的实例才会继续回调。
	 */
	private fun emit(
		name: String,
		frame: Int = currentFrameValue,
		percentage: Double = currentPercentageValue
	) {
		// Nothing is sent after dispose or when no callback is set.
		if (disposed) {
			return
		}
		eventCallback?.invoke(name, frame, percentage)
	}

	/**
	 * 动态媒体数据变更后需要显式刷新 drawable。
	 */
	private fun refreshDynamicContent() {
		(drawable as? SVGADrawable)?.invalidateSelf()
		invalidate()
	}

	/**
	 * 按源地址打开输入流，支持 content://、assets 资源和本地文件路径。
	 *
	 * `loadSvga` 和动态图片解码共用这套路径规则。
	 */
	private fun openInputStream(source: String): InputStream? {
		return when {
			source.startsWith("content://", true) -> context.contentResolver.openInputStream(
				Uri.parse(source)
			)

			source.startsWith("file:///android_asset/", true) -> context.assets.open(
				source.substring("file:///android_asset/".length)
			)

			source.startsWith("/android_asset/", true) -> context.assets.open(
				source.substring("/android_asset/".length)
			)

			source.startsWith("file://", true) -> {
				val path = Uri.parse(source).path ?: return null
				FileInputStream(File(path))
			}

			source.startsWith("/") -> FileInputStream(File(source))
			else -> context.assets.open(source.removePrefix("/"))
		}
	}

	/**
	 * 解码动态图片，支持远程地址和 openInputStream 支持的路径；失败时返回 null。
	 */
	private fun decodeBitmap(source: String): Bitmap? {
		return runCatching {
			val input = if (source.startsWith("http://", true) || source.startsWith(
					"https://",
					true
				)
			) {
				// The connection waits up to 10 s to connect and 15 s per read.
				URL(source).openConnection().apply {
					connectTimeout = 10_000
					readTimeout = 15_000
					useCaches = true
				}.getInputStream()
			} else {
				// Because runCatching is inline, this returns null from decodeBitmap itself.
				openInputStream(source) ?: return null
			}
			// The stream is closed after decoding; undecodable data yields null from decodeStream,
			// and thrown exceptions become null through getOrNull.
			input.use { BitmapFactory.decodeStream(it) }
		}.getOrNull()
	}

	/**
	 * 根据 URI 类型生成缓存键：本地文件纳入修改时间，其他来源纳入地址长度。
	 */
	private fun cacheKey(source: String): String {
		// Non-file sources key on hash and length, e.g. "a.svga" uses length 6; file paths use the
		// modification time, so an edited file gets a new key and a missing one uses 0.
		if (!source.startsWith("file://", true) && !source.startsWith("/")) {
			return "alex_svga_${source.hashCode()}_${source.length}"
		}
		val path = if (source.startsWith("file://", true)) Uri.parse(source).path else source
		val file = path?.let { File(it) }
		return "alex_svga_${source.hashCode()}_${file?.lastModified() ?: 0L}"
	}

	/**
	 * 解析颜色字符串，空值或无法解析时返回 fallback。
	 */
	private fun parseColor(value: String, fallback: Int): Int {
		val normalized = normalizeHexColor(value.trim())
		if (normalized.isEmpty()) {
			return fallback
		}
		return try {
			Color.parseColor(normalized)
		} catch (e: IllegalArgumentException) {
			fallback
		}
	}

	/**
	 * 统一补齐较短的十六进制颜色写法，每一位重复一次。
	 */
	private fun normalizeHexColor(value: String): String {
		if (!value.startsWith("#")) {
			return value
		}
		return when (value.length) {
			// "#abc" becomes "#aabbcc", and "#abcd" becomes "#aabbccdd", which Color.parseColor
			// reads with "aa" as alpha.
			4 -> "#" + value.substring(1).map { "$it$it" }.joinToString("")
			5 -> "#" + value.substring(1).map { "$it$it" }.joinToString("")
			else -> value
		}
	}

	companion object {
		/**
		 * 动态图片的加载和解码在共享线程池中执行。
		 */
		private val imageExecutor = Executors.newCachedThreadPool()
	}
}
