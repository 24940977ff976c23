package ee.almemex.migration

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import ee.almemex.R.id as IdRes
import ee.almemex.R.layout as LayoutRes
import ee.almemex.R.string as StringIds
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.DeviceUtils
import ee.almemex.util.StoragePaths
import ee.almemex.util.ViewUtils
import kotlin.math.roundToInt

/**
 * Progress dialog for the scoped storage migration.
 * The OK button stays hidden until [showDone] is called; all text strings are set on creation.
 */
class ProgressDialog2(private val context: Context, onOkClickedListener: DialogClickListener) {
	private val dialog: Dialog2
	private val titleView: TextView
	private val pathView: TextView
	private val progressBar: ProgressBar
	private val percentView: TextView
	private val okButton: Button

	init {
		// Create dialog
		val builder = DialogBuilder(context, LayoutRes.dialog_migration_progress).apply {
			setCancelable(false)
			setPositiveButton(StringIds.ok, true, onOkClickedListener)
		}
		titleView = builder.findView(IdRes.phone_title) as TextView
		pathView = builder.findView(IdRes.text_folder_path) as TextView
		progressBar = builder.findView(IdRes.progress) as ProgressBar
		percentView = builder.findView(IdRes.text_percent) as TextView
		okButton = builder.positiveButton
		dialog = builder.build()

		titleView.text = context.getString(StringIds.phone_state)
		pathView.text = buildFolderPath(context)
		okButton.visibility = View.GONE

		// Must run after the path text is set, since the width is derived from it.
		resizeWindow()
	}

	val dialog2: Dialog2 get() = dialog

	private fun buildFolderPath(context: Context): String {
		val path = StoragePaths.getStorageRoot(context)

		// Replacing "storage/.../Android/data/..." with just "/Android/data/..." to
		// save some horizontal real estate.
		val regex = Regex("^.+/Android/data")
		// Example: "/storage/emulated/0/Android/data/x" becomes "/Android/data/x". A path without
		// "/Android/data" is returned unchanged.
		val shortPath = regex.replace(path, "/Android/data")

		return shortPath
	}

	private fun resizeWindow() {
		// Stop the growth of dialog to 75% of screen size or 140% of content width,
		// whichever smaller.
		val screenWidth = ViewUtils.dpToPx(context, DeviceUtils.getMaxScreenDp(context).toFloat())
		val dialogMaxWidth: Double = 0.75 * screenWidth // 75% of screen width
		// Measured unconstrained because the view is not laid out yet; measuredWidth is then the
		// full text width.
		pathView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
		val dialogMinWidth = 1.4 * pathView.measuredWidth.toDouble() // 140% of text width
		// Width is the smaller of the two limits. Example: a 1080 px screen caps at 810 px, a 400
		// px path asks for 560 px, so 560 px is used.
		dialog.window!!.setLayout(minOf(dialogMaxWidth, dialogMinWidth).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
	}

	fun showDone() {
		setProgress(100, 100)
		okButton.visibility = View.VISIBLE
	}

	fun setProgress(progress: Int, max: Int) {
		progressBar.max = max
		progressBar.progress = progress
		val percent: Int = (100.0 * progress / max).roundToInt()
		// Example: 3 of 7 gives 42.857, shown as 43. A max of 0 makes the division NaN or
		// infinite, and roundToInt throws on NaN.
		percentView.text = context.getString(StringIds.Percent, percent) + "%"
	}
}
