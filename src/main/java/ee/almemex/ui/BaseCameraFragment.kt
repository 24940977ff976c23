package ee.almemex.ui

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import ee.almemex.camera.CameraListener
import org.opencv.core.Mat

/**
 * A fragment that shows a live camera preview and takes pictures. The owner sets the listeners.
 */
abstract class BaseCameraFragment : Fragment() {
	var listener: CameraListener? = null
	var imageCallback: ImageCallback? = null
	var matAnalyzer: MatAnalyzer? = null

	/** Index into exposureSteps. */
	abstract var exposureCompensation: Int

	/** Exposure index to EV value, for cameras that have exposure compensation. */
	abstract val exposureSteps: Map<Int, Float>

	abstract fun hasExposureCompensation(): Boolean

	abstract fun hasFlash(): Boolean

	abstract fun setTorchEnabled(on: Boolean)

	abstract fun isTorchEnabled(): Boolean

	/** The result comes to imageCallback. */
	abstract fun takePicture()

	interface ImageCallback {
		fun onCaptureFailed()

		fun onImageCaptured(bitmap: Bitmap)
	}

	/** Gets every preview frame (gray) on the camera's thread. */
	interface MatAnalyzer {
		fun analyze(frame: Mat)
	}
}
