/*
 * Declares the contract for the capture screen. A controller configures overlays, mode, stage and
 * the various toggles through the setters, and feeds the view angles, preview bitmaps and status
 * text. User actions come back through CaptureListener. The two enums name the single or panorama
 * mode and the three stages the view can be set to.
 */
package ee.almemex

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import ee.almemex.base.HasRootView
import org.opencv.core.Size

interface CaptureView : HasRootView {
    fun setListener(listener: CaptureListener?)
    fun setGridVisible(visible: Boolean)
    fun setLevelVisible(visible: Boolean)
    fun setCaptureMode(mode: CaptureMode)
    fun setStage(stage: CaptureStage)
    fun setAutoCapture(autoCapture: Boolean)
    fun setStitchingEnabled(enabled: Boolean)
    fun setHdrEnabled(enabled: Boolean)
    fun setFlashEnabled(enabled: Boolean)
    fun setShutterEnabled(enabled: Boolean)
    fun setSoundEnabled(enabled: Boolean)
    fun setTorch(enabled: Boolean)
    fun setOrientationLock(enabled: Boolean)
    fun setFullscreen(enabled: Boolean)
    fun getPreviewContainer(): ViewGroup
    fun isStitching(): Boolean
    fun isRecording(): Boolean
    fun setStatusMessage(message: String)
    fun showAngle(degree: Double, flat: Boolean)
    fun showMatImage(name: String, mat: Size)
    fun showPreviewBitmap(bitmap: Bitmap)
    fun showAngles(angles: Map<Int, Float>, count: Int)
    fun finishCapture()
    /**
     * Takes a saved Bundle so the view can rebuild its state after recreation.
     */
    fun restoreState(inState: Bundle)

    enum class CaptureStage {
        DURING_CAPTURE, DURING_STITCHING, AFTER_CAPTURE
    }

    enum class CaptureMode {
        SINGLE, PANO
    }

    interface CaptureListener {
        fun onShutterClicked()
        fun onModeSelected(mode: CaptureMode)
        fun onGridToggled(visible: Boolean)
        fun onFinishClicked()
        fun onCancelClicked()
        fun onSettingsClicked()
        fun onHelpClicked()
        fun onGalleryClicked()

        fun onImagesCountChanged(i: Int)
    }
}
