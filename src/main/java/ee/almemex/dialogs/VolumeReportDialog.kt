/*
 * Shows a measurement volume report in a custom dialog. At construction, ReportBuilder turns the
 * measurement, its marks and the optional pairs into ReportRows. buildLayout places the main rows
 * in one table and, when cull rows exist, a second table pinned below it inside a
 * ConstraintLayout. createDialog then embeds that layout in the inflated dialog_volume_report
 * frame, whose centered OK button dismisses it. Everything is built eagerly in the property
 * initializer, so show only displays the dialog.
 */
package ee.almemex.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import ee.almemex.R
import ee.almemex.models.IntPair
import ee.almemex.models.Mark
import ee.almemex.models.Measurement
import ee.almemex.overlay.Dialog2
import ee.almemex.util.ViewUtils

class VolumeReportDialog(
    private val context: Context,
    measurement: Measurement,
    detections: List<Mark>,
    list: List<IntPair>?
) {
    /**
     * Runs during construction, after the constructor property context is set, so the helper
     * methods called here can use context.
     */
    private val dialog: Dialog2 =
        createDialog(buildLayout(ReportBuilder().buildReport(context, measurement, detections, list)))

    private fun createFirstSection(rows: ReportRows, group: ViewGroup?): View {
        return ReportTableBuilder().createMainTable(context, rows.mainRows, group)
    }

    private fun buildLayout(rows: ReportRows): View {
        val layout: ConstraintLayout = createRootLayout()
        val firstTable: View = createFirstSection(rows, layout)
        layout.addView(firstTable)
        if (!rows.cullRows.isEmpty()) {
            val secondTable: View = createSecondSection(rows, layout)
            // Width 0 is MATCH_CONSTRAINT in ConstraintLayout, so the second table's width comes
            // from its left and right constraints to the first table.
            secondTable.setLayoutParams(
                ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            )
            layout.addView(secondTable)
            // Place the second table below the first one, aligned to its left and right edges
            val constraintSet: ConstraintSet = ConstraintSet()
            // clone runs after both tables are added so the set includes them; every connection
            // below is keyed by each table's getId().
            constraintSet.clone(layout)
            // Side constants 1 to 4 are ConstraintSet LEFT, RIGHT, TOP and BOTTOM; this call ties
            // left to left, and the next ties right to right.
            constraintSet.connect(
                secondTable.getId(),
                1,
                firstTable.getId(),
                1,
                0
            )
            constraintSet.connect(
                secondTable.getId(),
                2,
                firstTable.getId(),
                2,
                0
            )
            // Top of the second table goes to the bottom of the first, with the l dimension
            // converted to pixels as the gap.
            constraintSet.connect(
                secondTable.getId(),
                3,
                firstTable.getId(),
                4,
                ViewUtils.dimenToPx(
                    context,
                    R.dimen.l
                )
            )
            // Repeats the MATCH_CONSTRAINT width inside the set, because applyTo overwrites the
            // layout params with the set's values.
            constraintSet.constrainWidth(secondTable.getId(), 0)
            constraintSet.applyTo(layout)
        }
        return layout
    }

    private fun createRootLayout(): ConstraintLayout {
        val layout: ConstraintLayout = ConstraintLayout(context)
        layout.setLayoutParams(ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        return layout
    }

    private fun createSecondSection(rows: ReportRows, group: ViewGroup?): View {
        return ReportTableBuilder().createCullTable(context, rows.cullRows, group)
    }

    private fun createDialog(view: View): Dialog2 {
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.dialog_volume_report, null)
        val dialog: Dialog2 = Dialog2(context, R.style.transparentDialog)
        // The no-title feature must be requested before setContentView, since Android rejects
        // window features once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogLayout)
        dialog.setCancelable(true)
        val btnOk: Button = dialog.findViewById<View>(R.id.btn_positive_centered) as Button
        btnOk.setText(R.string.ok)
        btnOk.setOnClickListener(CloseOnClickListener(dialog))
        val contentLayout = dialog.findViewById<ViewGroup>(R.id.layout_content)
        contentLayout.addView(view)
        return dialog
    }

    fun show() {
        dialog.show()
    }

    private class CloseOnClickListener(private val dialog: Dialog2) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }
}
