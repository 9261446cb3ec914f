/*
 * Applies skin buffing, sharpening and whitening to a camera texture, and passes the texture
 * through unchanged when every strength is zero or the size is not positive. setParameters stores
 * clamped strengths and marks them dirty. process creates the engine on first use and recreates it
 * when the texture size changes. It then derives input and output rotations from device, display
 * and camera orientation and hands the texture to the engine. The engine's params callback writes
 * dirty values once. Without initialize, deviceOrientation stays 0; release frees both engine and
 * listener.
 */
package uts.sdk.modules.alexAlipusher

import android.content.Context
import android.hardware.Camera
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import com.aliyun.android.libqueen.aio.IBeautyParamsHolder
import com.aliyun.android.libqueen.aio.QueenBeautyInterface
import com.aliyun.android.libqueen.aio.QueenBeautyWrapper
import com.aliyun.android.libqueen.aio.QueenConfig
import com.aliyun.android.libqueen.aiobasic.QueenEngine

class AlexAliQueenBeauty(context: Context) {
  private val context = context
  private var beautyImpl: QueenBeautyInterface? = null
  private var orientationListener: OrientationEventListener? = null
  /**
   * Always 0, 90, 180 or 270, snapped by the orientation listener.
   */
  private var deviceOrientation = 0
  private var cameraFront = true
  private var inputAngle = 0
  private var outputAngle = 0
  private var lastTextureWidth = 0
  private var lastTextureHeight = 0
  private var skinBuffing = 0f
  private var skinSharpen = 0f
  private var skinWhitening = 0f
  /**
   * True means the next params callback must push the strengths. It is set on any change and on
   * engine creation, so a new engine gets the current values.
   */
  private var paramsDirty = true

  fun initialize() {
    ensureOrientationListener()
    ensureEngine()
  }

  fun setParameters(
    buffing: Float,
    sharpen: Float,
    whitening: Float,
    buffingMode: Int,
    front: Boolean
  ) {
    // Queen expects basic skin beauty values in the range 0..1.
    val nextBuffing = buffing.coerceIn(0f, 1f)
    val nextSharpen = sharpen.coerceIn(0f, 1f)
    val nextWhitening = whitening.coerceIn(0f, 1f)

    // Only a real change marks the params dirty, so repeated identical calls cause no re-write.
    if (
      skinBuffing != nextBuffing ||
      skinSharpen != nextSharpen ||
      skinWhitening != nextWhitening
    ) {
      skinBuffing = nextBuffing
      skinSharpen = nextSharpen
      skinWhitening = nextWhitening
      paramsDirty = true
    }

    // Takes effect on the next process call, through refreshCameraAngles.
    cameraFront = front
  }

  fun process(inputTexture: Int, textureWidth: Int, textureHeight: Int): Int {
    // This check runs before ensureEngine, so all-zero strengths never create an engine.
    if (!hasEnabledEffect() || textureWidth <= 0 || textureHeight <= 0) {
      return inputTexture
    }
    ensureEngine()
    // Must follow ensureEngine. On the first frame this only records the size.
    handleTextureSizeChange(textureWidth, textureHeight)
    refreshCameraAngles()
    // Must run after refreshCameraAngles, because it rewrites both angles.
    adjustAnglesForPusherTexture()

    val impl = beautyImpl ?: return inputTexture
    // Last argument is the Queen input texture format id.
    return impl.onProcessTexture(
      inputTexture,
      false,
      null,
      textureWidth,
      textureHeight,
      inputAngle,
      outputAngle,
      2
    )
  }

  fun release() {
    // The finally block still disables the listener and clears the size if engine release throws.
    // Clearing the size keeps the next first frame from counting as a size change.
    try {
      releaseEngine()
    } finally {
      orientationListener?.disable()
      orientationListener = null
      lastTextureWidth = 0
      lastTextureHeight = 0
    }
  }

  private fun ensureEngine() {
    if (beautyImpl != null) {
      return
    }
    val engine = QueenBeautyWrapper()
    val config = QueenConfig()
    config.enableDebugLog = false
    // On a failed init or params setup, the engine is released and the error rethrown. beautyImpl
    // stays null, so the next process call retries.
    try {
      engine.init(context.applicationContext, config)
      engine.setBeautyParams(object : IBeautyParamsHolder {
        // Invoked by the engine. It writes only when paramsDirty is true.
        override fun onWriteParamsToBeauty(target: Any) {
          val queenEngine = target as? QueenEngine
            ?: throw IllegalStateException("Unexpected Queen parameter target")
          applyBasicBeautyParams(queenEngine)
        }
      })
    } catch (error: Throwable) {
      try {
        engine.release()
      } catch (ignored: Throwable) {
      }
      throw error
    }
    beautyImpl = engine
    paramsDirty = true
  }

  private fun releaseEngine() {
    val engine = beautyImpl
    // Cleared before release, so a throwing release leaves no stale reference.
    beautyImpl = null
    engine?.release()
  }

  private fun handleTextureSizeChange(width: Int, height: Int) {
    // A change such as 720x1280 to 1280x720 recreates the engine. A first frame, with a stored
    // size of 0, does not.
    if (lastTextureWidth > 0 && lastTextureHeight > 0 &&
      (lastTextureWidth != width || lastTextureHeight != height)
    ) {
      releaseEngine()
      ensureEngine()
    }
    lastTextureWidth = width
    lastTextureHeight = height
  }

  private fun applyBasicBeautyParams(engine: QueenEngine) {
    if (!paramsDirty) {
      return
    }
    // Numeric ids are Queen beauty type and parameter ids.
    engine.enableBeautyType(0, skinBuffing > 0f || skinSharpen > 0f)
    engine.setBeautyParam(1, skinBuffing)
    engine.setBeautyParam(2, skinSharpen)
    engine.enableBeautyType(4, skinWhitening > 0f)
    engine.setBeautyParam(3, skinWhitening)
    engine.setBeautyParam(14, 0f)
    // Later callbacks skip writing until setParameters changes a value.
    paramsDirty = false
  }

  private fun hasEnabledEffect(): Boolean {
    return skinBuffing > 0f || skinSharpen > 0f || skinWhitening > 0f
  }

  private fun ensureOrientationListener() {
    if (orientationListener != null) {
      return
    }
    val listener = object : OrientationEventListener(context.applicationContext, SensorManager.SENSOR_DELAY_NORMAL) {
      override fun onOrientationChanged(orientation: Int) {
        if (orientation == -1) {
          return
        }
        // Rounds to the nearest quarter turn. 130 gives 175/90=1, so 90; 350 gives 395/90=4, so
        // 360%360=0.
        val next = ((orientation + 45) / 90 * 90) % 360
        deviceOrientation = next
      }
    }
    if (listener.canDetectOrientation()) {
      listener.enable()
    }
    orientationListener = listener
  }

  private fun refreshCameraAngles() {
    if (cameraFront) {
      setCameraAnglesForFront()
      return
    }
    setCameraAnglesForBack()
  }

  private fun setCameraAnglesForFront() {
    val displayOrientation = displayOrientation()
    // With device 90 and display 0, input is (630-90)%360=180. Output takes the display-0 branch:
    // (360+0+180-90)%360=90.
    inputAngle = (360 + 270 - deviceOrientation) % 360
    var rawOutput = (360 + displayOrientation - deviceOrientation) % 360
    if (displayOrientation != 90 && displayOrientation != 270) {
      rawOutput = (360 + displayOrientation + 180 - deviceOrientation) % 360
    }
    outputAngle = rawOutput
  }

  private fun setCameraAnglesForBack() {
    val displayOrientation = displayOrientation()
    val sensorRotation = cameraSensorOrientation(Camera.CameraInfo.CAMERA_FACING_BACK)
    // With device 90, sensor 90 and display 0, input is 180. Output goes 90, then 90 in the
    // display-0 branch, then 270 because 90%180==90.
    inputAngle = (deviceOrientation + sensorRotation) % 360
    outputAngle = (360 + deviceOrientation - displayOrientation) % 360
    if (displayOrientation == 0 || displayOrientation == 180) {
      outputAngle = (360 + displayOrientation + 180 - deviceOrientation) % 360
      if (deviceOrientation % 180 == 90) {
        outputAngle = (deviceOrientation + 180) % 360
      }
    }
  }

  private fun adjustAnglesForPusherTexture() {
    // For output 90, input becomes 90 and output 270. For output 0, input becomes 0 and output
    // 180; for 180, input becomes 180 and output 0.
    if (outputAngle == 90 || outputAngle == 270) {
      inputAngle = outputAngle
      outputAngle = (outputAngle + 180) % 360
      return
    }
    inputAngle = outputAngle
    outputAngle = 180 - outputAngle
  }

  @Suppress("DEPRECATION")
  private fun cameraSensorOrientation(facing: Int): Int {
    return try {
      val cameraInfo = Camera.CameraInfo()
      // Returns the orientation of the first camera with the requested facing. It returns 0 when
      // none matches or a camera call throws.
      for (index in 0 until Camera.getNumberOfCameras()) {
        Camera.getCameraInfo(index, cameraInfo)
        if (cameraInfo.facing == facing) {
          return cameraInfo.orientation
        }
      }
      0
    } catch (ignored: Throwable) {
      0
    }
  }

  private fun displayOrientation(): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
      ?: return 0
    // An unknown rotation, like a missing window manager, yields 0.
    return when (windowManager.defaultDisplay.rotation) {
      Surface.ROTATION_0 -> 0
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
  }
}
