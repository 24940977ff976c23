package ee.almemex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import ee.almemex.calc.measure.MeasureMode
import ee.almemex.camera.CameraListener
import ee.almemex.dialogs.MessageDialogs
import ee.almemex.jni.PanoramaStitcher
import ee.almemex.location.GpsProviderFactory
import ee.almemex.location.LocationDialog
import ee.almemex.location.LocationProvider
import ee.almemex.models.Measurement
import ee.almemex.models.isTypeManual
import ee.almemex.overlay.PopupHelper
import ee.almemex.ui.BaseCameraFragment
import ee.almemex.ui.camera.CameraFragment
import ee.almemex.util.DateFormats
import ee.almemex.util.DeviceUtils
import ee.almemex.util.FileUtils
import ee.almemex.util.MeasurementFiles
import ee.almemex.util.OrientationSensor
import ee.almemex.util.PictureFiles
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.StoragePaths
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.util.features.ToolFeature
import org.opencv.core.Mat
import org.opencv.core.Size
import java.io.File

/**
 * Capture screen: takes the photo (or the panorama) a measurement starts from, with the tilt
 * angle and the location, and opens MeasurePictureActivity on it. A saved measurement comes back
 * to the caller with result code 2 and the "measurement" extra.
 *
 * Extras: "measurement" (required), "current_measurement_type_only" (passed on),
 * "active_filename_suffix" (file name of the photo), "must_measure_immediately" (cancelling the
 * measuring screen cancels this one too).
 */
class CaptureActivity : BaseActivity(), CaptureView.CaptureListener, CameraListener,
	BaseCameraFragment.ImageCallback, BaseCameraFragment.MatAnalyzer {

	private val context: Context = this
	private lateinit var view: CaptureView
	private lateinit var cameraFragment: BaseCameraFragment
	private lateinit var measurement: Measurement
	private lateinit var angleSensor: OrientationSensor
	private val handler = Handler(Looper.getMainLooper())

	private var captureMode = CaptureView.CaptureMode.SINGLE
	private var settingsCompleted = false
	/** Raw pitch from the sensor plus the calibration offset CalibrateActivity stores. */
	private var deviceAngle = 90.0
	private var angleOffset = 0f
	private var pictureInProgress = false
	private var panoCapturing = false
	private var panoPictureCount = 0
	private var locationProvider: LocationProvider? = null
	private var locationDialog: LocationDialog? = null
	private var stitchingPoll: Runnable? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

		measurement = (savedInstanceState?.getSerializable("measurement")
			?: intent.getSerializableExtra("measurement")) as Measurement
		if (savedInstanceState != null) {
			captureMode = CaptureView.CaptureMode.values()[savedInstanceState.getInt("capture_mode")]
			settingsCompleted = savedInstanceState.getBoolean("settings_completed")
		}

		view = CaptureView2(layoutInflater, null, savedInstanceState)
		setContentView(view.rootView)
		view.setListener(this)
		// The mode switch shows only where panorama capture is enabled
		view.setLevelVisible(FeatureRegistry.isFeatureEnabled(CoreFeature.PANO_CAPTURE))
		// The settings button opens the measurement settings before the photo
		view.setOrientationLock(FeatureRegistry.isFeatureEnabled(ToolFeature.SETTINGS_FROM_MEASUREMENT))
		// EV spinner and torch show once the camera says it has them
		view.setShutterEnabled(false)
		view.setSoundEnabled(false)
		view.setGridVisible(FeatureRegistry.isFeatureEnabled(ToolFeature.HELP_HINTS))
		applyCaptureMode()
		view.setStage(CaptureView.CaptureStage.DURING_CAPTURE)

		val manager = supportFragmentManager
		val existing = manager.findFragmentByTag("camera") as BaseCameraFragment?
		cameraFragment = existing ?: CameraFragment()
		cameraFragment.listener = this
		cameraFragment.imageCallback = this
		cameraFragment.matAnalyzer = this
		if (existing == null) {
			manager.beginTransaction().add(view.getPreviewContainer().id, cameraFragment, "camera").commitNow()
		}

		angleOffset = PreferencesProvider.getDefaultPreferences(context).getFloat("ange_offset", 0f)
		val rotation = windowManager.defaultDisplay.rotation
		angleSensor = OrientationSensor(this, OrientationSensor.MODE_PITCH, rotation)
		angleSensor.setListener(OrientationSensor.AngleListener { angle -> onAngleChanged(angle) })

		requestGpsWithPermission()
	}

	override fun onResume() {
		super.onResume()
		angleSensor.startListening()
		locationProvider?.start()
		stitchingPoll?.let { handler.post(it) }
	}

	override fun onPause() {
		angleSensor.stopListening()
		stopLocationFetch()
		handler.removeCallbacksAndMessages(null)
		super.onPause()
	}

	override fun onDestroy() {
		locationDialog?.cancel()
		super.onDestroy()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The view writes its own state (the guide position) into the bundle.
		view.restoreState(outState)
		outState.putSerializable("measurement", measurement)
		outState.putInt("capture_mode", captureMode.ordinal)
		outState.putBoolean("settings_completed", settingsCompleted)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		handleGpsPermissionResult(requestCode, grantResults)
	}

	/** Called once the location permission is there. */
	fun startLocationFetch() {
		val provider = locationProvider ?: GpsProviderFactory.create(this).also { locationProvider = it }
		provider.start()
	}

	fun stopLocationFetch() {
		locationProvider?.stop()
	}

	private fun onAngleChanged(angle: Double) {
		deviceAngle = angle + angleOffset
		val leaning = deviceAngle - 90
		// Within two degrees of upright the indicator shows the camera is held right
		view.showAngle(leaning, Math.abs(leaning) <= 2.0)
	}

	private fun applyCaptureMode() {
		view.setCaptureMode(captureMode)
		// The guide slider and the stitching button belong to panorama mode
		view.setTorch(captureMode == CaptureView.CaptureMode.PANO)
		view.setFullscreen(captureMode == CaptureView.CaptureMode.PANO && panoPictureCount >= 2)
	}

	// Camera

	override fun onCameraReady() {
		val fragment = cameraFragment
		if (fragment.hasExposureCompensation()) {
			view.showAngles(fragment.exposureSteps, fragment.exposureCompensation)
		}
		view.setShutterEnabled(fragment.hasExposureCompensation())
		view.setSoundEnabled(fragment.hasFlash())
	}

	override fun onError(errorType: CameraListener.ErrorType) {
		val message = if (errorType == CameraListener.ErrorType.NO_CAMERAS_AVAILABLE) {
			R.string.no_camera_available
		} else {
			R.string.camera_error
		}
		val dialog = PopupHelper.createMessage(context, message, false)
		dialog.setOnDismissListener { finish() }
		dialog.show()
	}

	override fun onCaptureFailed() {
		pictureInProgress = false
		view.setStatusMessage(getString(R.string.capture_failed))
	}

	override fun onImageCaptured(bitmap: Bitmap) {
		pictureInProgress = false
		if (captureMode == CaptureView.CaptureMode.PANO) {
			// Key frame pictures are numbered in the order the stitcher took their frames
			val path = StoragePaths.getPanoImagePath(context, panoPictureCount)
			File(path).parentFile?.mkdirs()
			FileUtils.saveJpeg(bitmap, path)
			panoPictureCount++
			view.setFullscreen(panoPictureCount >= 2)
			if (FeatureRegistry.isFeatureEnabled(ToolFeature.PANO_ALIGN_SUCCESS_ALERT)) {
				view.setStatusMessage(getString(R.string.pano_frame_taken, panoPictureCount))
			}
			return
		}
		val path = activePicturePath()
		File(path).parentFile?.mkdirs()
		if (!FileUtils.saveJpeg(bitmap, path)) {
			view.setStatusMessage(getString(R.string.capture_failed))
			return
		}
		onPictureReady(path, 1)
	}

	override fun analyze(frame: Mat) {
		if (!panoCapturing || pictureInProgress) {
			return
		}
		val stitcher = PanoramaStitcher.getInstance()
		if (stitcher.state == PanoramaStitcher.StitchState.NOT_STARTED) {
			stitcher.initialize(context, frame.cols(), frame.rows(), 0, 0)
		}
		val data = stitcher.updateSourceImage(frame.nativeObjAddr)
		// The stitcher took this frame: its full picture is what gets blended
		if (data[9] == 0.0) {
			pictureInProgress = true
			cameraFragment.takePicture()
		}
	}

	// User actions (the view reports them under these names)

	/** The shutter. */
	override fun onCancelClicked() {
		if (pictureInProgress || isFinishing) {
			return
		}
		if (DeviceUtils.isStorageLow(context)) {
			MessageDialogs.showWarning(context)
			return
		}
		if (captureMode == CaptureView.CaptureMode.PANO) {
			if (!panoCapturing) {
				startPanorama()
			}
			return
		}
		pictureInProgress = true
		cameraFragment.takePicture()
	}

	private fun startPanorama() {
		PanoramaStitcher.getInstance().reset()
		File(StoragePaths.getPanoDir(context)).mkdirs()
		FileUtils.clearDirectory(StoragePaths.getPanoDir(context))
		panoPictureCount = 0
		panoCapturing = true
		view.setStatusMessage(getString(R.string.pano_move_slowly))
	}

	/** The stitching button. */
	override fun onHelpClicked() {
		if (!panoCapturing || panoPictureCount < 2) {
			return
		}
		panoCapturing = false
		val stitcher = PanoramaStitcher.getInstance()
		view.setStage(CaptureView.CaptureStage.DURING_STITCHING)
		stitcher.startStitching()
		handler.post(object : Runnable {
			override fun run() {
				if (!stitcher.isDone) {
					val progress = stitcher.blendProgress
					if (progress >= 0) {
						view.setStatusMessage(getString(R.string.stitching_progress, progress))
					}
					handler.postDelayed(this, 100)
					return
				}
				stitchingPoll = null
				onStitchingDone(stitcher)
			}
		}.also { stitchingPoll = it })
	}

	private fun onStitchingDone(stitcher: PanoramaStitcher) {
		val mosaic = stitcher.mosaicMat
		if (stitcher.state != PanoramaStitcher.StitchState.FINISHED || mosaic == null) {
			stitcher.reset()
			panoPictureCount = 0
			view.setStage(CaptureView.CaptureStage.DURING_CAPTURE)
			applyCaptureMode()
			view.setStatusMessage(getString(R.string.stitching_failed))
			return
		}
		val path = activePicturePath()
		File(path).parentFile?.mkdirs()
		FileUtils.saveMat(mosaic, path)
		val size = Size(mosaic.cols().toDouble(), mosaic.rows().toDouble())
		stitcher.reset()
		view.finishCapture()
		view.setStage(CaptureView.CaptureStage.AFTER_CAPTURE)
		view.showMatImage(path, size)
		onPictureReady(path, 2)
	}

	/** The settings button. */
	override fun onShutterClicked() {
		val intent = Intent(context, SuperSettingsActivity::class.java)
		// No measurement yet: the forms start from the last used values, and the file name the
		// photo will get unless one is typed
		if (measurement.pictureName == null) measurement.pictureName = DateFormats.formatFileTimestamp(System.currentTimeMillis())
		intent.putExtra("measurement", measurement)
		intent.putExtra("measure_intention", MeasureMode.SAVE_WITHOUT_MEASURING)
		intent.putExtra("current_measurement_type_only", getIntent().getBooleanExtra("current_measurement_type_only", false))
		startActivityForResult(intent, 2)
	}

	/** The help button. */
	override fun onGalleryClicked() {
		// The view's help overlay is open while it reports stitching
		view.setFlashEnabled(!view.isStitching())
	}

	override fun onModeSelected(mode: CaptureView.CaptureMode) {
		if (panoCapturing || pictureInProgress) {
			return
		}
		captureMode = mode
		applyCaptureMode()
	}

	/** The torch. */
	override fun onGridToggled(visible: Boolean) {
		cameraFragment.setTorchEnabled(visible)
	}

	/** The EV spinner: the id of the chosen exposure step. */
	override fun onImagesCountChanged(i: Int) {
		cameraFragment.exposureCompensation = i
	}

	override fun onFinishClicked() {
		// No gallery button on this screen
	}

	override fun onSettingsClicked() {
		// No mode button on this screen: the mode toggle reports modes
	}

	// From the photo to the measuring screen

	private fun activePicturePath(): String {
		return PictureFiles.getActivePicturePath(context, intent.getStringExtra("active_filename_suffix"))
	}

	private fun onPictureReady(path: String, captureType: Int) {
		val taken = System.currentTimeMillis()
		measurement.dateTaken = taken
		measurement.deviceAngle = Math.round(deviceAngle).toInt()
		measurement.captureType = captureType
		if (!settingsCompleted) measurement.pictureName = DateFormats.formatFileTimestamp(taken)
		measurement.extension = "jpg"
		measurement.imageHash = MeasurementFiles.getFileLength(path)
		askLocation { startMeasuring(path) }
	}

	private fun askLocation(next: () -> Unit) {
		if (!FeatureRegistry.isFeatureEnabled(ToolFeature.GPS_DIALOG)) {
			locationProvider?.getLocation()?.let {
				measurement.latitude = it.latitude
				measurement.longitude = it.longitude
			}
			next()
			return
		}
		val provider = locationProvider ?: GpsProviderFactory.create(this).also { locationProvider = it }
		val dialog = LocationDialog(context, provider, object : LocationDialog.ResultListener {
			override fun onResult(success: Boolean, latitude: Double, longitude: Double) {
				locationDialog = null
				if (success) {
					measurement.latitude = latitude
					measurement.longitude = longitude
					PreferencesProvider.getPreferences(context).edit()
						.putFloat("last_used_latitude", latitude.toFloat())
						.putFloat("last_used_longitude", longitude.toFloat())
						.apply()
				}
				if (!isFinishing) {
					next()
				}
			}
		})
		locationDialog = dialog
		// A fix that already came is known to the dialog at once
		provider.getLocation()?.let { dialog.LocationUpdateListener().onLocationChanged(it) }
		dialog.show()
	}

	private fun startMeasuring(path: String) {
		val intent = Intent(context, MeasurePictureActivity::class.java)
		intent.putExtra("measurement", measurement)
		intent.putExtra("old_image", path)
		intent.putExtra("measure_intention", MeasureMode.MEASURE_AFTER_CAPTURE)
		// A photo-only record is saved by the measuring screen from its own settings only
		intent.putExtra("settings_completed", settingsCompleted && !measurement.isTypeManual)
		intent.putExtra("current_measurement_type_only", getIntent().getBooleanExtra("current_measurement_type_only", false))
		startActivityForResult(intent, 1)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 1) {
			when (resultCode) {
				RESULT_OK -> {
					// The saved measurement goes back to the caller with result code 2
					val result = Intent()
					result.putExtra("measurement", data!!.getSerializableExtra("measurement"))
					setResult(2, result)
					finish()
					return
				}
				1 -> view.setStatusMessage(getString(R.string.not_enough_memory))
				2 -> view.setStatusMessage(getString(R.string.image_missing))
			}
			if (getIntent().getBooleanExtra("must_measure_immediately", false)) {
				setResult(RESULT_CANCELED)
				finish()
				return
			}
			view.setStage(CaptureView.CaptureStage.DURING_CAPTURE)
			applyCaptureMode()
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK && data != null) {
				measurement = data.getSerializableExtra("measurement") as Measurement
				settingsCompleted = true
			}
		}
	}
}
