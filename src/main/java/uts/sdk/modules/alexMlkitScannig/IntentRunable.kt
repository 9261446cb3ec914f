/*
 * Shows a full-screen camera scanner over the host page and tears it down again. IntentRunable.run
 * builds the view tree, adds it to the window's decor view, and stores it in parentView. It also
 * starts a ScannerSession, held in scanner; closeScanner undoes both. ScannerSession binds CameraX
 * preview and analysis to its own lifecycle, turns each frame into NV21 bytes for decoderBuffToQr,
 * and hands the first code found to emitScanResult. AlbumPickFragment is a second route: the user
 * picks a picture, and decoderUriPathToQrByUri decodes it.
 */
package uts.sdk.modules.alexMlkitScannig

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.dcloud.uts.UTSAndroid
import java.util.concurrent.Executors

/** The camera of the scanner UI open in parentView, null when none is. */
private var scanner: ScannerSession? = null

/**
 * Opens the full-screen scanner over the activity: the camera preview, each analysis frame decoded
 * with decoderBuffToQr until the first code goes to emitScanResult, a close control that calls
 * emitScanCancel and, unless onlyCamera, an album control that decodes a picked picture.
 */
open class IntentRunable : Runnable {
	override fun run() {
		val activity = UTSAndroid.getUniActivity() ?: return
		closeCamera()
		val root = android.widget.RelativeLayout(activity)
		root.setBackgroundColor(Color.BLACK)
		// A clickable root consumes touches, so taps on the scanner don't fall through to the page
		// beneath it.
		root.setClickable(true)
		val preview = PreviewView(activity)
		root.addView(preview, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		root.addView(control(activity, "关闭", android.widget.RelativeLayout.ALIGN_PARENT_TOP, android.widget.RelativeLayout.ALIGN_PARENT_START) {
			emitScanCancel()
			closeCamera()
		})
		if (!onlyCamera) {
			root.addView(control(activity, "相册", android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM, android.widget.RelativeLayout.ALIGN_PARENT_END) {
				AlbumPickFragment.open(activity) { uri ->
					if (uri != null) decoderUriPathToQrByUri(uri) { result ->
						val code = result.rawValues.firstOrNull()
						if (code != null) {
							emitScanResult(code)
							closeCamera()
						}
					}
				}
			})
		}
		(activity.window.decorView as ViewGroup).addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		parentView = root
		scanner = ScannerSession(activity, preview)
	}

	/**
	 * Sizes go through dp2px: 16 dp padding and side margins, 32 dp top and bottom margins.
	 * vertical and horizontal are RelativeLayout rules, so ALIGN_PARENT_TOP with
	 * ALIGN_PARENT_START puts the close control in the top-start corner.
	 */
	private fun control(activity: Activity, text: String, vertical: Int, horizontal: Int, onClick: () -> Unit): TextView {
		val view = TextView(activity)
		view.setText(text)
		view.setTextColor(android.graphics.Color.parseColor(getDefaultColor("white")))
		view.setTextSize(16f)
		val pad = dp2px(16).toInt()
		view.setPadding(pad, pad, pad, pad)
		val lp = android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		lp.addRule(vertical)
		lp.addRule(horizontal)
		lp.setMargins(pad, dp2px(32).toInt(), pad, dp2px(32).toInt())
		view.setLayoutParams(lp)
		view.setOnClickListener { onClick() }
		return view
	}
}

/** The camera behind the scanner UI: preview and analysis, bound while it is open. */
private class ScannerSession(private val activity: Activity, preview: PreviewView) : LifecycleOwner {
	private val registry = LifecycleRegistry(this)
	private val executor = Executors.newSingleThreadExecutor()
	/**
	 * Keeps decodes from overlapping: it is set on the analysis thread and cleared in the decode
	 * callback.
	 */
	@Volatile private var decoding = false
	/**
	 * Volatile because the analysis thread, the decode callback and the main thread all read it.
	 * Once it is true, no new frame is decoded and no result is emitted.
	 */
	@Volatile var closed = false
	private var provider: ProcessCameraProvider? = null

	override val lifecycle: Lifecycle get() = registry

	init {
		// Starts out RESUMED, so bindToLifecycle starts the camera as soon as the provider is
		// ready; close moves it to DESTROYED.
		registry.currentState = Lifecycle.State.RESUMED
		val future = ProcessCameraProvider.getInstance(activity)
		future.addListener({
			// The provider arrives asynchronously on the main executor; if close already ran,
			// binding is skipped.
			if (closed) return@addListener
			val p = future.get()
			provider = p
			// ProcessCameraProvider is process-wide, so any earlier use cases are unbound first.
			p.unbindAll()
			val previewUse = Preview.Builder().build()
			previewUse.setSurfaceProvider(preview.surfaceProvider)
			// KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy.
			val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
			analysis.setAnalyzer(executor, ImageAnalysis.Analyzer { image -> analyze(image) })
			p.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build(), previewUse, analysis)
		}, ContextCompat.getMainExecutor(activity))
	}

	private fun analyze(image: ImageProxy) {
		try {
			// While a decode is in flight, frames are not decoded and are only closed in the
			// finally.
			if (closed || decoding) return
			decoding = true
			// nv21 copies the bytes before the decode starts, so the finally can close the frame
			// while the decode goes on.
			decoderBuffToQr(nv21(image), image.width, image.height, image.imageInfo.rotationDegrees).then { result ->
				val code = result?.rawValues?.firstOrNull()
				if (code != null) {
					// closed is checked again on the UI thread because a close may have happened
					// since the decode began.
					activity.runOnUiThread {
						if (!closed) {
							emitScanResult(code)
							closeCamera()
						}
					}
				}
				decoding = false
			}
		} finally {
			// An ImageAnalysis frame must be closed, or CameraX delivers no more.
			image.close()
		}
	}

	/** A YUV_420_888 frame as NV21: the Y plane, then V and U interleaved. */
	private fun nv21(image: ImageProxy): ByteArray {
		val w = image.width
		val h = image.height
		// Y takes w*h bytes, and V and U take one byte each per 2×2 block, rounded up. For
		// example, 640×480 gives 307200 + 2·320·240 = 460800 bytes, and 641×481 rounds up to
		// 321×241 chroma blocks.
		val out = ByteArray(w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2))
		val planes = image.planes
		var at = 0
		for (row in 0 until h) for (col in 0 until w) {
			// Reading by rowStride and pixelStride handles row padding and interleaved chroma;
			// absolute get leaves the buffer position alone.
			out[at++] = planes[0].buffer.get(row * planes[0].rowStride + col * planes[0].pixelStride)
		}
		for (row in 0 until (h + 1) / 2) for (col in 0 until (w + 1) / 2) {
			// In YUV_420_888, planes[2] is V and planes[1] is U; NV21 needs V written first.
			out[at++] = planes[2].buffer.get(row * planes[2].rowStride + col * planes[2].pixelStride)
			out[at++] = planes[1].buffer.get(row * planes[1].rowStride + col * planes[1].pixelStride)
		}
		return out
	}

	fun close() {
		// closed is set first, so callbacks on other threads see it before the camera is released.
		// shutdown lets a running analysis finish.
		closed = true
		provider?.unbindAll()
		registry.currentState = Lifecycle.State.DESTROYED
		executor.shutdown()
	}
}

/**
 * Picks a picture from the system for the album control and chooseImage, with no hook in the host
 * activity: a headless fragment starts the picker and hands on the picked Uri, null when cancelled.
 */
class AlbumPickFragment : Fragment() {
	/**
	 * A no-op until open sets it, so a fragment the system re-creates hands its result to nothing.
	 */
	private var onPicked: (android.net.Uri?) -> Unit = {}

	override fun onCreate(savedInstanceState: android.os.Bundle?) {
		super.onCreate(savedInstanceState)
		// Only on the first creation, so a re-created fragment doesn't launch the picker again.
		if (savedInstanceState == null) {
			startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_ALBUM)
		}
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == REQUEST_ALBUM) {
			onPicked(if (resultCode == Activity.RESULT_OK) data?.data else null)
		}
		// The fragment removes itself after any result. State loss is allowed because the result
		// may arrive after the activity saved its state.
		fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
	}

	companion object {
		private const val REQUEST_ALBUM = 7401

		fun open(activity: Activity, onPicked: (android.net.Uri?) -> Unit) {
			val fragment = AlbumPickFragment()
			fragment.onPicked = onPicked
			activity.fragmentManager.beginTransaction().add(fragment, "alex-scan-album-" + getUid()).commitAllowingStateLoss()
		}
	}
}

internal fun closeScanner() {
	scanner?.close()
	scanner = null
	// Detaches the root from whatever parent holds it; a root with no parent is skipped.
	parentView?.let { (it.parent as? ViewGroup)?.removeView(it) }
	parentView = null
}
