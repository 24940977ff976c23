/*
 * Shows a live preview from camera 0 through a CameraSurfaceView, passing each grayscale frame to
 * the matAnalyzer and capturing still pictures for the imageCallback. onCreateView builds the
 * surface view and an orientation listener; onResume enables them and onPause stops them. Once the
 * view reports it has started, the fragment reads the exposure range and flash support, then
 * reapplies the stored exposure and torch state. A change in display rotation recomputes the
 * preview angle, and captured pictures are turned by the same angle so they match the preview.
 */
package ee.almemex.ui.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import ee.almemex.ui.BaseCameraFragment
import ee.almemex.camera.CameraListener
import ee.almemex.util.AppLog
import ee.almemex.util.BugsnagReporter
import ee.almemex.util.ViewUtils
import org.opencv.core.Mat

class CameraFragment : BaseCameraFragment(), CameraPreview.CameraFrameListener {
	inner class PictureCallback : Camera.PictureCallback {
		/**
		 * Decodes the captured bytes into a bitmap, rotates it to match the preview, hands it on
		 * and restarts the preview. If no imageCallback is set, nothing runs, and the preview is
		 * not resumed either.
		 */
		override fun onPictureTaken(data: ByteArray?, camera: Camera) {
			imageCallback?.let { callback ->
				if (data == null) {
					callback.onCaptureFailed()
				} else {
					val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
					val rotated = rotateImage(bitmap)
					callback.onImageCaptured(rotated)
					cameraView!!.resumePreview()
				}
			}
		}
	}

	private var cameraView: CameraSurfaceView? = null
	private lateinit var orientationEventListener: OrientationEventListener
	/**
	 * Maps each exposure index to its EV offset; it stays null until a camera with an adjustable
	 * range has started.
	 */
	private var exposureCompensations: Map<Int, Float>? = null
	/**
	 * Stored even before a camera exists, so onCameraViewStarted can apply it once the camera
	 * opens.
	 */
	override var exposureCompensation: Int = 0
		set(value) {
			field = value
			setCameraExposure(value)
		}

	private var supportsExposureCompensation = false
	private var supportsFlash = false
	/**
	 * Last Surface rotation constant seen, used to skip preview updates when the rotation has not
	 * changed.
	 */
	private var displayRotation: Int = 0
	/**
	 * Angle last applied to the preview; rotateImage reuses it for captured pictures.
	 */
	private var currentRotation = 0

	private fun startCameraView() {
		cameraView?.enableView()
	}

	private fun stopCameraView() {
		cameraView?.disableView()
	}

	// Rotation needed to show the preview of camera 0 upright at the current display rotation
	private fun getCameraOrientation(): Int {
		// Without a camera there is nothing to rotate; onResume then reports the missing camera.
		if (Camera.getNumberOfCameras() == 0) {
			return 0
		}
		val info = Camera.CameraInfo()
		Camera.getCameraInfo(0, info)
		val wm: WindowManager = activity!!.windowManager
		val rotation: Int = when (wm.defaultDisplay.rotation) {
			Surface.ROTATION_90 -> 90
			Surface.ROTATION_180 -> 180
			Surface.ROTATION_270 -> 270
			else -> 0
		}
		// Back camera example: sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180.
		// Front camera example: sensor 270 with display 90 gives (360 - 0) % 360 = 0.
		val correction = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			(360 - (info.orientation + rotation) % 360) % 360
		} else {
			(info.orientation - rotation + 360) % 360
		}
		AppLog.logDebug("getCameraOrientation. current: $rotation device orientation: ${info.orientation}" + "  final correction: $correction")
		return correction
	}

	private fun applyPreviewRotation() {
		val rotation = getCameraOrientation()
		cameraView!!.setPreviewRotation(rotation)
		currentRotation = rotation
	}


	private fun setCameraExposure(value: Int) {
		// Parameters are read, changed and written back as a whole. A value the camera rejects
		// throws RuntimeException, which is reported instead of being passed up.
		try {
			cameraView
				?.camera
				?.let { camera ->
					val p = camera.parameters
					p.exposureCompensation = value
					camera.parameters = p
				}
		} catch (ex: RuntimeException) {
			BugsnagReporter.logExceptionWithMessage(ex, "Setting camera EV failed")
		}
	}

	private fun applyFlashMode(on: Boolean) {
		cameraView?.camera?.let { camera ->
			val p: Camera.Parameters = camera.parameters
			val mode: String = if (on) {
				Camera.Parameters.FLASH_MODE_TORCH
			} else {
				Camera.Parameters.FLASH_MODE_OFF
			}
			p.flashMode = mode
			camera.parameters = p
		}
	}

	override fun onCameraViewStarted(width: Int, height: Int) {
		// Reading the parameters checks that the camera can be used; if it fails, the error is
		// reported and the view is stopped before any setup.
		try {
			// reading the parameters fails when the camera cannot be used
			val c = cameraView!!.camera
			c.parameters
		} catch (e: RuntimeException) {
			e.printStackTrace()
			listener?.onError(CameraListener.ErrorType.GENERAL_ERROR)
			stopCameraView()
			return
		}
		// Capabilities are read first, then the stored exposure and torch state are applied to the
		// new camera, and only then is the listener told it is ready.
		val c1 = cameraView!!.camera
		readExposureCompensationValues(c1)
		setCameraExposure(exposureCompensation)
		applyFlashMode(isTorchEnabled())
		listener?.onCameraReady()
	}

	private fun readExposureCompensationValues(camera: Camera) {
		val p = camera.parameters
		val exposureCompensationStep = p.exposureCompensationStep
		val minExposureValue = p.minExposureCompensation
		val maxExposureValue = p.maxExposureCompensation

		// Equal bounds mean the camera offers no exposure range.
		supportsExposureCompensation = minExposureValue != maxExposureValue

		if(supportsExposureCompensation) {
			// Example: range -2..2 with step 0.5 gives {-2: -1.0, -1: -0.5, 0: 0.0, 1: 0.5, 2:
			// 1.0}.
			exposureCompensations = (minExposureValue..maxExposureValue).associate {
				it to it * exposureCompensationStep
			}
		}

		val pm = requireContext().packageManager
		supportsFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
	}

	override fun onCameraReady() {
	}

	override fun onNoCamerasAvailable() {
		listener?.onError(CameraListener.ErrorType.NO_CAMERAS_AVAILABLE)
	}

	override fun onCameraFrame(inputFrame: CameraPreview.CameraFrame?): Mat {
		// The grayscale frame goes to analysis, while the colour frame is returned to the caller.
		matAnalyzer?.analyze(inputFrame!!.gray())
		return inputFrame!!.rgba()
	}

	override fun takePicture() {
		// Without an open camera, the capture fails at once through the callback.
		if(cameraView?.camera == null) {
			imageCallback?.onCaptureFailed()
			return
		}

		try {
			cameraView?.capturePicture()
		} catch (e: RuntimeException) {
			imageCallback?.onCaptureFailed()
			e.printStackTrace()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		cameraView = CameraSurfaceView(context, 0).apply {
			setCvCameraViewListener(this@CameraFragment)
			setOnPictureTakenCallback(PictureCallback())
		}
		// The sensor fires often, but the preview is turned only when the display's rotation
		// constant actually changes.
		orientationEventListener = object : OrientationEventListener(context, 3) {
			override fun onOrientationChanged(orientation: Int) {
				val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
				val nextRotation = windowManager.defaultDisplay.rotation
				if (nextRotation != displayRotation) {
					displayRotation = nextRotation
					applyPreviewRotation()
				}
			}
		}
		// initially set rotation for camera preview
		displayRotation = ViewUtils.getDisplayRotation(requireContext())
		applyPreviewRotation()
		return cameraView
	}

	override fun onPause() {
		stopCameraView()
		orientationEventListener.disable()
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		// The listener is enabled only on devices that can detect orientation; onPause disables it
		// after stopping the view.
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable()
		}
		startCameraView()
	}

	/**
	 * Callers must check hasExposureCompensation first, because the map exists only after a camera
	 * with a range has started. A copy is returned, so the stored map cannot be changed from
	 * outside.
	 */
	override val exposureSteps: Map<Int, Float>
		get() = exposureCompensations!!.toMap()

	override fun hasExposureCompensation(): Boolean {
		return supportsExposureCompensation
	}

	override fun hasFlash(): Boolean {
		return supportsFlash
	}

	private var isTorchOn: Boolean = false

	override fun setTorchEnabled(on: Boolean) {
		// The state is kept even without a camera, so onCameraViewStarted applies it later.
		isTorchOn = on
		applyFlashMode(isTorchOn)
	}

	override fun isTorchEnabled(): Boolean {
		return isTorchOn
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Stretches the preview so it fills its parent container.
		cameraView!!.apply {
			val p = layoutParams
			p.height = ViewGroup.LayoutParams.MATCH_PARENT
			p.width = ViewGroup.LayoutParams.MATCH_PARENT
			layoutParams = p
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Example: with currentRotation 90, a 640x480 picture becomes 480x640, and filtering smooths
	 * the rotated pixels. At 0 the original bitmap is returned unchanged.
	 */
	private fun rotateImage(bitmap: Bitmap) = if (currentRotation != 0) {
		val w = bitmap.width
		val h = bitmap.height
		val mtx = Matrix()
		mtx.postRotate(currentRotation.toFloat())
		val rotated =
			Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
		rotated
	} else {
		bitmap
	}
}
