/*
 * Renders report rows into table views. Each table gets a header row, then one row per entry, with
 * the cell count matching the column count given to TableBuilder. Volumes go through the shared
 * measurement formatter, and shares are printed as percentages.
 */
package ee.almemex.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import ee.almemex.R
import ee.almemex.inject.Injector
import ee.almemex.overlay.TableBuilder
import ee.almemex.color.Field
import java.util.Locale

/** Builds the table [View]s that present the per-assortment and cull breakdowns. */
internal class ReportTableBuilder {

    /** Builds the main table: a header row followed by one row per entry of [mainRows]. */
    fun createMainTable(context: Context, mainRows: List<RangedEntry>, parent: ViewGroup?): View {
        // Five columns: label, volume, volume share, count, count share; the header leaves the
        // label cell blank.
        val builder = TableBuilder(context, 5, parent)
        builder.addRow("",
            context.getString(R.string.volume),
            context.getString(R.string.volume) + "%",
            context.getString(R.string.count_noun),
            context.getString(R.string.count_noun) + "%")
        for (row in mainRows) {
            this.addMainRow(builder, row)
        }
        return builder.table
    }

    /** Builds the cull table: a header row followed by one row per cull reason. */
    fun createCullTable(context: Context, cullRows: List<LabelledValue>, parent: ViewGroup?): View {
        // Three columns: reason, volume, count; cull rows carry no percentages.
        val builder = TableBuilder(context, 3, parent)
        builder.addRow(context.getString(R.string.reason), context.getString(R.string.volume), context.getString(R.string.count_noun))
        for (row in cullRows) {
            this.addCullRow(builder, row)
        }
        return builder.table
    }

    private fun addMainRow(builder: TableBuilder, row: RangedEntry) {
        val label: String = row.label
        // The volume uses the formatter's unit pattern with two decimals.
        val volume: String = Injector.component().measurementFormatter().formatWithUnitPattern(row.value, Field.Density, "0.00")
        val lowerBound: Double? = row.lowerBound
        // lowerBound holds the volume share and upperBound the count share, both as fractions.
        // Locale.US keeps the decimal point fixed, so 0.1234 prints as "12.34%", and null prints
        // as an empty cell.
        val percentV: String = if (lowerBound == null) "" else String.format(Locale.US, "%.2f%%", lowerBound * 100)
        val count: String = row.count.toString()
        val upperBound: Double? = row.upperBound
        val percentC: String = if (upperBound == null) "" else String.format(Locale.US, "%.2f%%", upperBound * 100)
        builder.addRow(label, volume, percentV, count, percentC)
    }

    private fun addCullRow(builder: TableBuilder, row: LabelledValue) {
        val label: String = row.label
        val volume: String = Injector.component().measurementFormatter().formatWithUnitPattern(row.value, Field.Density, "0.00")
        val count: String = row.count.toString()
        builder.addRow(label, volume, count)
    }
}
