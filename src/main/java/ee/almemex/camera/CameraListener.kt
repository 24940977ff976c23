package ee.almemex.camera

/**
 * Told by a camera fragment when its camera is ready or cannot be used.
 */
interface CameraListener {
	fun onError(errorType: ErrorType)

	fun onCameraReady()

	enum class ErrorType {
		GENERAL_ERROR, NO_CAMERAS_AVAILABLE
	}
}
