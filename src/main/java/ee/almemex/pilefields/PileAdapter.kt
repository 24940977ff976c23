/*
 * Binds Measurement piles to RecyclerView rows showing a cached preview, status, result value,
 * timber type and comment, all derived from the model in onBindViewHolder. Checkbox selection
 * lives in a position-indexed BooleanArray that setItems keeps the same length as items. Taps are
 * routed to a PileCallback; when onSelect or onActivate returns true, the row is activated and
 * remembered so clearSelectionHighlight can undo it. Each row forwards touches in four horizontal
 * bands to its controls through touch delegates built after layout.
 */
package ee.almemex.pilefields

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ee.almemex.R
import ee.almemex.inject.Injector
import ee.almemex.models.Measurement
import ee.almemex.models.doesOutputCoef
import ee.almemex.overlay.PressForwardListener
import ee.almemex.repo.WoodTypeRepository
import ee.almemex.util.CompositeTouchDelegate
import ee.almemex.util.DecimalFormats
import ee.almemex.util.DeviceUtils
import ee.almemex.util.FileUtils
import ee.almemex.util.PictureFiles
import ee.almemex.util.ViewUtils
import ee.almemex.color.Field.Density
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Arrays
import java.util.Locale

class PileAdapter(private val context: Context) : RecyclerView.Adapter<PileAdapter.PileViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Screens whose larger side is at least 700 dp count as tablets, which only enables showing
     * the API measurement id.
     */
    private val tablet = DeviceUtils.getMaxScreenDp(context) >= 700
    /**
     * Null until setCallback; every listener checks it, so with no callback only the checkbox
     * flags still change.
     */
    private var callback: PileCallback? = null
    private var items: List<Measurement> = emptyList()
    /**
     * One flag per position in items, read by selectedItems and onBindViewHolder.
     */
    private var checkedStates = BooleanArray(0)
    private var selectedView: View? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Positions past the end give 0; otherwise measurementId must be non-null or the !! throws.
     */
    override fun getItemId(position: Int): Long {
        return if (position >= itemCount) 0 else items[position].measurementId!!.toLong()
    }

    /**
     * Collects checked models in list order, e.g. flags [true,false,true] over A,B,C give [A,C].
     */
    val selectedItems: List<Measurement>
        get() {
            val result = mutableListOf<Measurement>()
            for (i in checkedStates.indices) if (checkedStates[i]) result.add(items[i])
            return result
        }

    /**
     * Each view whose text or visibility depends on state is reset before being set, because a
     * recycled holder keeps what its previous binding left.
     */
    override fun onBindViewHolder(holder: PileViewHolder, position: Int) {
        val model = items[position]
        // upload state: 1 shows the uploaded icon, 2 is treated like a preexisting pile
        val uploaded = if (model.uploaded == null) 0 else model.uploaded!!
        val preexisting = model.preexisting || uploaded == 2
        val measured = model.isMeasured
        val measuredAndUploaded = uploaded == 1
        // Neither measured nor preexisting; this flag also decides the touch band layout.
        val measurable = !measured && !preexisting
        // The bands use the row's size and child positions, which are zero before layout, so
        // building waits until the row is laid out. Each build replaces the row's previous
        // delegate.
        ViewUtils.runWhenLaidOut(holder.rootView) { buildTouchDelegates(holder.rootView, holder.previewView, holder.selectedBox, holder.measureButton, holder.optionsButton, measurable) }
        holder.selectedBox.isChecked = checkedStates[position]
        holder.nameView.text = model.pictureName
        // The JPEG is a cached downsampled preview; if ensureThumbnail cannot produce one, the
        // image is cleared so a recycled row shows no stale picture.
        val pictureJpegPath = PictureFiles.getPictureJpegPath(context, model)
        var previewGenerated = File(pictureJpegPath).exists()
        if (!previewGenerated) {
            previewGenerated = ensureThumbnail(model, pictureJpegPath)
        }
        if (previewGenerated) {
            holder.previewView.setImageBitmap(FileUtils.decodeSampledBitmap(pictureJpegPath))
        } else {
            holder.previewView.setImageDrawable(null)
        }

        holder.notUploadedIcon.visibility = View.GONE
        holder.uploadedIcon.visibility = View.GONE
        holder.apiIdView.visibility = View.GONE
        holder.localView.visibility = View.GONE
        holder.measureButton.visibility = View.GONE
        holder.apiIdView.text = null
        // One status branch applies: preexisting shows the local label, measured shows the
        // uploaded or not-uploaded icon, and otherwise measurable holds and the measure button is
        // shown.
        if (preexisting) {
            holder.localView.visibility = View.VISIBLE
        } else if (measured) {
            if (measuredAndUploaded) {
                holder.uploadedIcon.visibility = View.VISIBLE
            } else {
                holder.notUploadedIcon.visibility = View.VISIBLE
            }
            val measurementId = model.apiMeasurementId
            if (measurementId != null && tablet) {
                holder.apiIdView.visibility = View.VISIBLE
                holder.apiIdView.text = measurementId.toString()
            }
        } else if (measurable) {
            holder.measureButton.visibility = View.VISIBLE
            holder.measureButton.setOnClickListener(ActivateClickListener(model, holder.rootView))
        } else {
            throw IllegalStateException("Invalid measurement state")
        }
        holder.measurementsLayout.visibility = View.GONE
        holder.volumeIcon.visibility = View.GONE
        holder.coefIcon.visibility = View.GONE
        holder.measurementValueView.visibility = View.GONE
        if (measured) {
            holder.measurementsLayout.visibility = View.VISIBLE
            if (model.doesOutputCoef) {
                val coef = model.coef
                var value: String?
                if (coef == null) {
                    // A coefficient-type measurement with no value shows the error string instead
                    // of an empty field.
                    value = context.getString(R.string.error)
                } else {
                    // Locale.US gives a dot separator on every device, and the pattern keeps at
                    // most four decimals with no trailing zeros, e.g. 0.654321 gives 0.6543 and
                    // 2.0 gives 2.
                    val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                    decimalFormat.applyPattern("0.####")
                    value = decimalFormat.format(coef)
                }
                holder.measurementValueView.text = value
                holder.measurementValueView.visibility = View.VISIBLE
                holder.coefIcon.visibility = View.VISIBLE
            } else {
                val volume = model.volume
                val measurementType = model.type
                // The decimal pattern depends on the measurement type and formula; the injected
                // formatter applies it together with the unit.
                val decimalPatternKey = DecimalFormats.getDecimalPattern(measurementType, model.formula)
                val measurementFormatter = Injector.component().measurementFormatter()
                val value: String? = measurementFormatter.formatWithUnitPattern(volume, Density, decimalPatternKey)
                holder.measurementValueView.text = value
                holder.measurementValueView.visibility = View.VISIBLE
                holder.volumeIcon.visibility = View.VISIBLE
            }
        }
        val timberTypeId = model.timberTypeId
        if (timberTypeId != null) {
            holder.timberTypeIcon.visibility = View.VISIBLE
            holder.timberTypeView.visibility = View.VISIBLE
            // -1 marks mixed timber types
            if (timberTypeId == -1) {
                holder.timberTypeView.setText(R.string.mixed)
            } else {
                val woodTypeRepository = WoodTypeRepository.getInstance(context)
                val woodType = woodTypeRepository.getNameById(timberTypeId)
                holder.timberTypeView.text = woodType
            }
        } else {
            holder.timberTypeIcon.visibility = View.GONE
            holder.timberTypeView.visibility = View.GONE
        }
        val comment = model.comment
        // Null and empty comments both hide the comment line.
        if (comment != null && comment.isNotEmpty()) {
            holder.commentView.text = comment
            holder.commentView.visibility = View.VISIBLE
        } else {
            holder.commentView.visibility = View.GONE
        }
        // Listeners are set again on every binding so they refer to this row's model and position.
        holder.previewView.setOnClickListener(SelectClickListener(model, holder.rootView))
        holder.nameView.setOnTouchListener(PressForwardListener())
        holder.optionsButton.setOnClickListener(ItemMenuListener(model))
        holder.selectedBox.setOnClickListener(CheckClickListener(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): PileViewHolder {
        val rootView = inflater.inflate(R.layout.widget_results_pile_list_item, parent, false)
        return PileViewHolder(rootView)
    }

    /**
     * Only the last activated row is reset, and selectedView keeps its reference afterwards.
     */
    fun clearSelectionHighlight() {
        if (selectedView != null) selectedView!!.isActivated = false
    }

    fun selectAll(checked: Boolean) {
        Arrays.fill(checkedStates, checked)
        notifySelectionChanged()
    }

    /**
     * Flags survive only when the size stays the same. Replacing 5 items with 5 keeps checks by
     * position, while replacing 5 with 6 clears them all and reports an empty selection.
     */
    fun setItems(items: List<Measurement>) {
        val sameSize = items.size == this.items.size && items.size == checkedStates.size
        this.items = items
        if (!sameSize) {
            checkedStates = BooleanArray(items.size)
            notifySelectionChanged()
        }
    }

    fun setCallback(callback: PileCallback?) {
        this.callback = callback
    }

    /**
     * Returns whether the full-size PNG exists, generating it first if absent. When it exists, it
     * is downsampled to the square preview dimension and saved as the JPEG that onBindViewHolder
     * decodes.
     */
    private fun ensureThumbnail(measurement: Measurement, pictureJpegPath: String): Boolean {
        var pngPath = PictureFiles.getPictureFilePath(context, measurement)
        var pngGenerated = File(pngPath).exists()
        if (!pngGenerated) {
            Injector.component().pictureGenerator().generate(measurement)
            // The path is looked up again and its existence rechecked, since generation may leave
            // no file.
            pngPath = PictureFiles.getPictureFilePath(context, measurement)
            pngGenerated = File(pngPath).exists()
        }
        if (pngGenerated) {
            val targetSizePx = context.resources.getDimension(R.dimen.resultsActivity_pileList_preview_size).toInt()
            val previewBitmap = FileUtils.decodeSampledBitmapTo(pngPath, targetSizePx, targetSizePx)
            FileUtils.saveJpeg(previewBitmap, pictureJpegPath)
        }
        return pngGenerated
    }

    /**
     * Splits the row into four full-height bands, each forwarding touches to one control. For
     * example, preview left 40, measure left 500, options left 600 and width 680 give select
     * [0,40), name [40,500), measure [500,600) and options [600,680).
     */
    private fun buildTouchDelegates(rootView: View, previewView: View, selectedBox: View, measureButton: View, optionsButton: View, measurable: Boolean) {
        val height = rootView.height
        val nameTouchBoundary = previewView.left
        val measureTouchBoundary: Int
        val optionsTouchBoundary: Int
        if (measurable) {
            measureTouchBoundary = ViewUtils.getLeftRelativeTo(measureButton, rootView)
            optionsTouchBoundary = ViewUtils.getLeftRelativeTo(optionsButton, rootView)
        } else {
            // Without a measure button the measure band has zero width, so the name band stretches
            // to the options button, e.g. [40,600).
            measureTouchBoundary = ViewUtils.getLeftRelativeTo(optionsButton, rootView)
            optionsTouchBoundary = measureTouchBoundary
        }
        val width = rootView.width
        val selectTouchArea = Rect(0, 0, nameTouchBoundary, height)
        val nameTouchArea = Rect(nameTouchBoundary, 0, measureTouchBoundary, height)
        val measureTouchArea = Rect(measureTouchBoundary, 0, optionsTouchBoundary, height)
        val optionsTouchArea = Rect(optionsTouchBoundary, 0, width, height)
        val touchDelegate = CompositeTouchDelegate(rootView)
        touchDelegate.addDelegate(TouchDelegate(selectTouchArea, selectedBox))
        touchDelegate.addDelegate(TouchDelegate(nameTouchArea, previewView))
        touchDelegate.addDelegate(TouchDelegate(measureTouchArea, measureButton))
        touchDelegate.addDelegate(TouchDelegate(optionsTouchArea, optionsButton))
        // A view holds a single TouchDelegate, so all four are wrapped in one composite.
        rootView.touchDelegate = touchDelegate
    }

    private fun notifySelectionChanged() {
        if (callback != null) callback!!.onSelectionChanged(selectedItems)
    }

    private inner class ActivateClickListener(private val model: Measurement, private val parentView: View) : View.OnClickListener {
        override fun onClick(view: View) {
            // The row is highlighted only when the callback accepts the activation.
            if (callback != null) if (callback!!.onActivate(model)) {
                parentView.isActivated = true
                selectedView = parentView
            }
        }
    }

    private inner class CheckClickListener(private val position: Int) : View.OnClickListener {
        override fun onClick(view: View) {
            // A CheckBox toggles before its click listener runs, so isChecked already holds the
            // new state; position is the one captured at binding.
            checkedStates[position] = (view as CheckBox).isChecked
            if (callback != null) callback!!.onSelectionChanged(selectedItems)
        }
    }

    /**
     * Looks up each row view once per holder; requireViewById throws if the layout lacks any of
     * these ids.
     */
    class PileViewHolder(baseView: View) : RecyclerView.ViewHolder(baseView) {
        val rootView: View = baseView
        val nameView: TextView = itemView.requireViewById(R.id.text_name)
        val previewView: ImageView = itemView.requireViewById(R.id.image_preview)
        val notUploadedIcon: View = itemView.requireViewById(R.id.image_not_uploaded)
        val uploadedIcon: View = itemView.requireViewById(R.id.image_uploaded)
        val apiIdView: TextView = itemView.requireViewById(R.id.text_api_id)
        val localView: View = itemView.requireViewById(R.id.text_local)
        val measureButton: View = itemView.requireViewById(R.id.text_measure_button)
        val measurementValueView: TextView = itemView.requireViewById(R.id.text_measurement_result_value)
        val volumeIcon: View = itemView.requireViewById(R.id.image_volume_icon)
        val coefIcon: View = itemView.requireViewById(R.id.image_coef_icon)
        val timberTypeIcon: View = itemView.requireViewById(R.id.image_timber_type_icon)
        val timberTypeView: TextView = itemView.requireViewById(R.id.text_timber_type)
        val commentView: TextView = itemView.requireViewById(R.id.text_comment)
        val measurementsLayout: View = itemView.requireViewById(R.id.ll_measurement_results)
        val optionsButton: View = itemView.requireViewById(R.id.btnimg_options)
        val selectedBox: CheckBox = itemView.requireViewById(R.id.cb_selected)
    }

    private inner class ItemMenuListener(private val model: Measurement) : View.OnClickListener {
        override fun onClick(view: View) {
            val popupMenu = PopupMenu(context, view)
            popupMenu.inflate(R.menu.results_activity_pile_actions)
            // Engraved sending is offered only for measured, non-preexisting piles. This checks
            // the preexisting flag only, not upload state 2.
            if (model.preexisting || !model.isMeasured) {
                val sendEngravedItem = popupMenu.menu.findItem(R.id.action_send_engraved)
                sendEngravedItem.isVisible = false
            }
            // Returns true for the three handled actions and false for any other item.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_delete -> callback?.deletePile(model)
                    R.id.action_send_original -> callback?.sendPile(false, model)
                    R.id.action_send_engraved -> callback?.sendPile(true, model)
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popupMenu.show()
        }
    }

    private inner class SelectClickListener(private val model: Measurement, private val parentView: View) : View.OnClickListener {
        override fun onClick(view: View) {
            if (callback != null) {
                if (callback!!.onSelect(model)) {
                    parentView.isActivated = true
                    selectedView = parentView
                }
            }
        }
    }

    /**
     * onSelect and onActivate return whether the row should be highlighted; onSelectionChanged
     * receives the checked models in list order.
     */
    interface PileCallback {
        fun onSelect(model: Measurement): Boolean
        fun onActivate(model: Measurement): Boolean
        fun onSelectionChanged(checkedItems: List<Measurement>)
        fun sendPile(engrave: Boolean, model: Measurement)
        fun deletePile(model: Measurement)
    }
}
