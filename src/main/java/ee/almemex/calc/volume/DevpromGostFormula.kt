/*
 * Volume formula that doubles d, picks a DiameterCurve by that diameter and l, and reads the
 * curve's value at the diameter snapped to the curve's step. When no curve is found, both volume
 * and roundedDiameter fall back to a GostFormula. That fallback is built lazily, on first use.
 * Both methods make the same curve choice, so the rounded diameter they report matches the point
 * that volume reads. The formula is offered only while the DEVPROM_GOST feature is enabled.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.curves.DiameterCurve
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import kotlin.math.roundToInt

@Suppress("MagicNumber", "Deprecation")
class DevpromGostFormula : VolumeFormula() {

    private val baseFormula: GostFormula by lazy {
        GostFormula()
    }

    /**
     * Snaps to the nearest multiple of step; diameter 23 with step 2 gives 11.5, which roundToInt
     * rounds up to 12, so the result is 24.
     */
    private fun DiameterCurve.roundDiameter(diameter: Double): Int =
        (diameter / step).roundToInt() * step

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperPerMeter: Double?): Double {
        val rawDiameter = d * 2
        val selectedCurve = DiameterCurve.findCurve(rawDiameter, l)
        // The fallback receives the original d, not the doubled value, and a null taper.
        return selectedCurve?.valueAt(selectedCurve.roundDiameter(rawDiameter))
            ?: baseFormula.volume(d, l, type, quality, null)
    }

    override fun getLabel(context: Context) = context.getString(R.string.formula_devprom_gost)

    override fun getDescription(context: Context): String = context.getString(R.string.formula_devprom_gost)

    override fun getId() = 24

    override fun getFlags() = 65536

    override fun getKey() = "devprom_gost"

    override fun isAvailable(context: Context): Boolean =
        FeatureRegistry.isFeatureEnabled(CoreFeature.DEVPROM_GOST)

    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperPerMeter: Double?): Int {
        val rawDiameter = d * 2
        val selectedCurve = DiameterCurve.findCurve(rawDiameter, l)
        // Unlike volume, this fallback passes taperPerMeter through.
        return selectedCurve?.roundDiameter(rawDiameter)
            ?: baseFormula.roundedDiameter(d, l, t, q, taperPerMeter)
    }
}
