/*
 * Computes a volume in Pmt units from the diameter and the height converted to Vara, keeps only a
 * whole number of units, and converts that to cubic meters. The formula is offered only while the
 * PMT_FORMULA feature is enabled.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.color.Conversions
import ee.almemex.color.Unit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

class PmtFormula : VolumeFormula() {

    override fun getKey(): String = "pmt"

    override fun getLabel(context: Context): String = context.getString(R.string.formula_pmt)

    override fun getFlags(): Int = 0x20000

    override fun getDescription(context: Context): String = context.getString(R.string.formula_pmt)

    override fun getId(): Int = 23

    override fun volume(diameter: Double, height: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Double {
        val dia = preciseDiameter(diameter, height, taperDir, taperSize, edgeAngle)
        val ht = Conversions.convertValue(height, Unit.LengthUnit.Meter, Unit.LengthUnit.Vara)

        // Example: a height of 4 vara and a diameter of 10 give 4 * 100 / 4 = 100.
        val pmtBd = ht * dia.pow(2) / 4
        // Rounded up only when the fraction exceeds 0.75
        val pmt = if (pmtBd - floor(pmtBd) > 0.75) ceil(pmtBd) else floor(pmtBd)
        // So 100.8 becomes 101 while 100.75 stays 100, and only that whole count is converted.
        return Conversions.convertValue(pmt, Unit.VolumeUnit.Pmt, Unit.VolumeUnit.CubicMeter)
    }

    override fun isAvailable(context: Context): Boolean =
        FeatureRegistry.isFeatureEnabled(CoreFeature.PMT_FORMULA)


    /**
     * The product 2 * diameter * PI / 4 is treated as centimeters, converted to inches and rounded
     * to the nearest integer; volume does not use it.
     */
    override fun roundedDiameter(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Int =
        Conversions.convertValue(2 * diameter * Math.PI / 4, Unit.LengthUnit.Centimeter, Unit.LengthUnit.Inch).roundToInt()

}
