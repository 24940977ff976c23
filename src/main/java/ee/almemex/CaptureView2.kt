/*
 * Builds the capture screen from the ActivityCaptureBinding layout and drives it through the
 * CaptureView interface. Setter calls from outside change the visibility, enabled state or content
 * of bound views, while clicks, toggles, spinner picks and guide drags go to the CaptureListener
 * given to setListener. Views that are nullable in the binding are reached only through ?. or a
 * null check. The guide slider's y is written to a Bundle under "guide_y" and read back when the
 * view is rebuilt. A Handler timer hides the status popup four seconds after setStatusMessage, and
 * finishCapture cancels that timer.
 */
package ee.almemex

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.math.MathUtils
import com.davemorrissey.labs.subscaleview.ImageSource
import ee.almemex.base.BaseRootView
import ee.almemex.R.drawable as Drawables
import ee.almemex.R.layout as LayoutRes
import ee.almemex.R.string as StringIds
import ee.almemex.base.databinding.ActivityCaptureBinding
import ee.almemex.overlay.HelpOverlay
import ee.almemex.ui.view.CaptureModeToggle
import ee.almemex.ui.view.TorchToggleButton
import ee.almemex.util.FileUtils
import ee.almemex.util.ItemAdapter
import ee.almemex.util.SimpleNamedItem
import ee.almemex.util.ViewUtils
import org.opencv.core.Size

@SuppressLint("ClickableViewAccessibility")
class CaptureView2(inflater: LayoutInflater, parent: ViewGroup?,
		savedState: Bundle?) : BaseRootView(), CaptureView {
	/**
	 * Inflated once in init and also supplies rootView; every view access goes through it.
	 */
	private val binding: ActivityCaptureBinding
	/**
	 * Null until setListener is called; every forwarding call uses ?., so events before then are
	 * dropped.
	 */
	private var listener: CaptureView.CaptureListener? = null
	private val context: Context
	private val overlay: HelpOverlay
	/**
	 * With no argument, the Handler uses the looper of the thread that builds this view, so the
	 * delayed hide runs on that thread.
	 */
	private val handler = Handler()
	/**
	 * Spinner position last applied or picked. EvSelectionListener compares against it so that
	 * only a change is reported.
	 */
	private var selectedIndex = 0

	init {
		binding = ActivityCaptureBinding.inflate(inflater, parent, false)
		val layout = binding.root
		rootView = layout

		context = rootView.context

		// Restored before layout; the posted block sets a default y only when savedState is null,
		// so this value is kept.
		if (savedState != null) {
			restoreGuidePosition(savedState)
		}
		binding.previewImage?.setQuickScaleEnabled(false)
		binding.previewImage?.setMinimumDpi(80)

		// Starts with no hints; setFlashEnabled adds them just before showing it.
		overlay = HelpOverlay(context, binding.root)

		binding.settingsButton?.setOnClickListener { listener?.onShutterClicked() }
		binding.galleryButton?.setOnClickListener { listener?.onFinishClicked() }
		binding.buttonCapture.setOnClickListener { listener?.onCancelClicked() }
		binding.layoutStartStitchingButton.setOnClickListener { listener?.onHelpClicked() }
		binding.flashButton?.setOnClickListener { listener?.onGalleryClicked() }
		binding.modeButton?.setOnClickListener { listener?.onSettingsClicked() }

		binding.buttonTorch.setOnCheckedChangeListener(object : TorchToggleButton.ToggleListener {
			
			override fun onCheckedChanged(button: TorchToggleButton, checked: Boolean) {
				listener?.onGridToggled(checked)
			}
		})
		binding.captureModeToggle?.setOnModeClickListener(CaptureModeListener())
		binding.cstmGuideSlider.setOnTouchListener(GuideTouchListener())
		// Positions depend on the measured sizes, so they are applied after layout
		binding.root.post(object : Runnable {
			
			override fun run() {
				// Caps the angle view at the sidebar's measured width, which is known only after
				// layout.
				if (hasLeftSidebar()) {
					binding.cstmAngleViewVertical.setMaxWidth(binding.layoutLeftSidebar!!.width)
				}

				if (hasLeftSidebar()) {
					val libraryPosX = ViewUtils.getLeftRelativeTo(binding.gridLayout, binding
							.root)
					// Midpoint between the capture button's top and the torch button's bottom. For
					// example, capture y 400 and torch y 100 with height 60 give (400 + 160) / 2 =
					// 280.
					val leftSidebarY = (binding.buttonCapture.y + (binding.buttonTorch.y + binding.buttonTorch.height)) * 0.5f
					// Subtracting half the width and half the height centres the button on
					// (libraryPosX, leftSidebarY).
					binding.layoutStartStitchingButton.x = libraryPosX - binding.layoutStartStitchingButton.width * 0.5f
					binding.layoutStartStitchingButton.y = leftSidebarY - binding.layoutStartStitchingButton.height * 0.5f
				}

				if (savedState == null) {
					// Default guide position is 70% down the parent, so a parent 1000 px high puts
					// its top at 700.
					binding.cstmGuideSlider.y = (binding.cstmGuideSlider.parent as View).height * 0.7f
				}
			}
		})
	}

	private fun hasLeftSidebar(): Boolean {
		return binding.layoutLeftSidebar != null
	}

	private fun restoreGuidePosition(bundle: Bundle) {
		binding.cstmGuideSlider.y = bundle.getFloat("guide_y")
	}

	override fun setGridVisible(visible: Boolean) {
		binding.flashButton?.isEnabled = visible
	}

	override fun setLevelVisible(visible: Boolean) {
		binding.captureModeToggle?.visibility = if (visible) View.VISIBLE else View.GONE
	}

	override fun setStitchingEnabled(enabled: Boolean) {
		binding.modeButton?.setTextColor(if (enabled) Color.WHITE else Color.BLACK)
	}

	override fun setShutterEnabled(enabled: Boolean) {
		binding.cstmEvSelection.visibility = if (enabled) View.VISIBLE else View.GONE
	}

	override fun setCaptureMode(captureMode: CaptureView.CaptureMode) {
		if (captureMode == CaptureView.CaptureMode.SINGLE) {
			binding.captureModeToggle?.setSingleMode()
		} else {
			binding.captureModeToggle?.setPanoMode()
		}
	}

	override fun showPreviewBitmap(image: Bitmap) {
		binding.previewImage?.setImage(ImageSource.bitmap(image))
	}

	/**
	 * Each map entry becomes an item whose id is the key and whose label is the value to two
	 * decimals (0.5f gives "0.50", with the default locale's separator). Items follow the map's
	 * iteration order.
	 */
	override fun showAngles(values: Map<Int, Float>, index: Int) {
		val items = ArrayList<SimpleNamedItem>(values.size)

		for (entry in values.entries) {
			val id = entry.key
			val name = String.format("%1.2f", entry.value)
			items.add(SimpleNamedItem(id, name))
		}

		val adapter = ItemAdapter(context, false, items, LayoutRes.evSelectionItem, R.layout.spinner_dropdown_item)
		val spinner = binding.cstmEvSelection
		spinner.adapter = adapter
		// Stored before the listener is attached, so the callback fired by setSelection sees no
		// change and stays silent.
		selectedIndex = adapter.getPositionForId(index)
		spinner.setSelection(selectedIndex)
		spinner.onItemSelectedListener = EvSelectionListener()
	}

	/**
	 * The full image is loaded from the path at the given size. A bitmap decoded from the same
	 * file to fit about 1024x1024 is shown as the preview until the full image loads.
	 */
	override fun showMatImage(path: String, imageSize: Size) {
		binding.previewImage?.setImage(
			ImageSource.uri(path).dimensions(imageSize.width.toInt(), imageSize.height.toInt()),
			ImageSource.bitmap(FileUtils.decodeSampledBitmapTo(path, 1024, 1024))
		)
	}

	override fun isRecording(): Boolean {
		return binding.previewImage?.isImageLoaded ?: false
	}

	fun getListener(): CaptureView.CaptureListener? {
		return listener
	}

	override fun setFullscreen(fullscreen: Boolean) {
		binding.layoutStartStitchingButton.visibility = if (fullscreen) View.VISIBLE else View.INVISIBLE
	}

	/**
	 * Writes the key that restoreGuidePosition reads when the view is constructed again.
	 */
	override fun restoreState(outState: Bundle) {
		outState.putFloat("guide_y", binding.cstmGuideSlider.y)
	}

	/**
	 * Also runs as the timer callback from setStatusMessage. Clearing the handler here drops any
	 * hide that is still pending.
	 */
	override fun finishCapture() {
		binding.textAlertPopup.visibility = View.INVISIBLE
		handler.removeCallbacksAndMessages(null)
	}

	override fun setSoundEnabled(enabled: Boolean) {
		binding.buttonTorch.visibility = if (enabled) View.VISIBLE else View.GONE
	}

	override fun setTorch(enabled: Boolean) {
		binding.cstmGuideSlider.visibility = if (enabled) View.VISIBLE else View.GONE
	}

	override fun setOrientationLock(enabled: Boolean) {
		binding.settingsButton?.visibility = if (enabled) View.VISIBLE else View.GONE
	}

	override fun setListener(listener: CaptureView.CaptureListener?) {
		this.listener = listener
	}

	override fun setHdrEnabled(enabled: Boolean) {
		binding.buttonTorch.isChecked = enabled
	}

	override fun setAutoCapture(enabled: Boolean) {
		binding.buttonCapture.setImageResource(if (enabled) Drawables.autoCaptureOn else Drawables.autoCaptureOff)
	}

	/**
	 * Only layoutDuringCapture and topBar change. The first shows only during capture and the
	 * second only after capture, so both are hidden while stitching.
	 */
	override fun setStage(stage: CaptureView.CaptureStage) {
		when (stage) {
			CaptureView.CaptureStage.DURING_CAPTURE -> {
				binding.layoutDuringCapture.visibility = View.VISIBLE
				binding.topBar?.visibility = View.GONE
			}
			CaptureView.CaptureStage.DURING_STITCHING -> {
				binding.layoutDuringCapture.visibility = View.GONE
				binding.topBar?.visibility = View.GONE
			}
			CaptureView.CaptureStage.AFTER_CAPTURE -> {
				binding.layoutDuringCapture.visibility = View.GONE
				binding.topBar?.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Adds a hint only for views that are currently shown: the view and all its ancestors must be
	 * visible. It then shows the overlay. The two numbers passed with each hint are used as given.
	 */
	override fun setFlashEnabled(enabled: Boolean) {
		if (enabled) {
			if (binding.cstmAngleViewVertical.isShown) {
				overlay.addHint(0.12f, 0.08f, context.getString(StringIds.angleViewHint), binding.cstmAngleViewVertical)
			}
			if (binding.galleryButton?.isShown == true) {
				overlay.addHint(0.15f, 0.85f, context.getString(StringIds.galleryButtonHint), binding.galleryButton!!)
			}
			if (binding.buttonCapture.isShown) {
				overlay.addHint(-0.15f, 0.47f, context.getString(StringIds.captureButtonHint), binding.buttonCapture
				)
			}

			if (binding.cstmEvSelection.isShown) {
				overlay.addHint(-0.15f, 0.65f, context.getString(StringIds.evSelectionHint), binding.cstmEvSelection
				)
			}

			if (binding.captureModeToggle?.isShown == true) {
				overlay.addHint(0.15f, 0.45f, context.getString(
				  StringIds.captureModeHint), binding.captureModeToggle!!)
			}
			overlay.show()
		} else {
			overlay.hide()
		}
	}

	override fun isStitching(): Boolean {
		return overlay.isShowing
	}

	override fun getPreviewContainer(): ViewGroup {
		return binding.layoutGreenBoxContainer
	}

	/**
	 * Pending hides are removed before a new one is posted, so each message stays up a full 4 s
	 * from its own call. Messages at t=0 and t=3 s hide at t=7 s.
	 */
	override fun setStatusMessage(text: String) {
		binding.textAlertPopup.text = text
		binding.textAlertPopup.visibility = View.VISIBLE
		handler.removeCallbacksAndMessages(null)
		handler.postDelayed({ finishCapture() }, 4000)
	}

	override fun showAngle(angle: Double, visible: Boolean) {
		binding.cstmAngleViewVertical.setAngle(angle, visible)
	}

	/**
	 * Ignores a position equal to selectedIndex. Otherwise it records the position and passes the
	 * item id, as an Int, to the listener.
	 */
	private inner class EvSelectionListener : AdapterView.OnItemSelectedListener {
		
		override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?,
				position: Int, id: Long) {
			if (position != selectedIndex) {
				selectedIndex = position
				listener?.onImagesCountChanged(id.toInt())
			}
		}

		override fun onNothingSelected(parentView: AdapterView<*>?) {

		}
	}

	/**
	 * Maps each side of the toggle to its CaptureMode.
	 */
	private inner class CaptureModeListener : CaptureModeToggle.OnModeClickListener {
		
		override fun onSingleModeClick(view: CaptureModeToggle) {
			listener?.onModeSelected(CaptureView.CaptureMode.SINGLE)
		}

		
		override fun onPanoModeClick(view: CaptureModeToggle) {
			listener?.onModeSelected(CaptureView.CaptureMode.PANO)
		}
	}

	private inner class GuideTouchListener : View.OnTouchListener {
		
		// Drags the guide vertically, kept within the parent's height
		override fun onTouch(v: View, event: MotionEvent): Boolean {
			when (event.actionMasked) {

				MotionEvent.ACTION_DOWN -> event.y
				// The raw screen y is clamped to [0, parent height - 3], then half the view height
				// is subtracted. For example, parent 1000, view 40 and raw y 1200 give clamp 997,
				// so y is 977.
				MotionEvent.ACTION_MOVE -> v.y = MathUtils.clamp(event.getRawY(), 0f,
				  (v.parent as View).height.toFloat() - 3f) - v
				  .height * 0.5f
			}

			// Returning true, including on ACTION_DOWN, keeps the MOVE events coming to this
			// listener.
			return true
		}
	}
}
