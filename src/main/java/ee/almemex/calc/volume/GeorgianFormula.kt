/*
 * Volume formula backed by a numeric table loaded from an asset. volume looks up the table by d
 * doubled and rounded to a whole number, and by l. Because volume goes through roundedDiameter,
 * any change to rounding also changes which table cell is read. The formula is offered only when
 * the GEORGIAN_FORMULA feature is enabled.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import kotlin.math.roundToInt

@Suppress("MagicNumber")
class GeorgianFormula : VolumeFormula() {

    /**
     * lazy defers reading the asset until the first volume call.
     */
    private val table by lazy {
        GeorgianTable(GeorgianTableLoader().loadTable())
    }

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperPerMeter: Double?): Double {
        return table.lookupValue(roundedDiameter(d, l, type, quality, taperPerMeter), l)
    }

    override fun getLabel(context: Context) = context.getString(R.string.formula_georgian_long)

    override fun getDescription(context: Context): String = context.getString(R.string.formula_georgian_short)

    override fun getId() = 27

    override fun getFlags() = 65536

    override fun getKey() = "georgian"

    override fun isAvailable(context: Context): Boolean =
        FeatureRegistry.isFeatureEnabled(CoreFeature.GEORGIAN_FORMULA)

    /**
     * Example: d 12.3 doubles to 24.6, which rounds to 25.
     */
    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperPerMeter: Double?): Int =
        (d * 2).roundToInt()
}
