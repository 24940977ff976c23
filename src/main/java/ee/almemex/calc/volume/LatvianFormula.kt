/*
 * Computes an experimental log volume from the start diameter and an end diameter that grows by
 * edgeAngle per unit of length, adding the two end areas and scaling by the length.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.roundToPlaces
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow

class LatvianFormula : VolumeFormula() {

    override fun getKey(): String = "latvia"

    override fun getLabel(context: Context): String = context.getString(R.string.latvian_formula)

    override fun getFlags(): Int = 0x10000

    override fun getDescription(context: Context): String = context.getString(R.string.latvian_formula)

    override fun getId(): Int = 16

    override fun isExperimental(): Boolean = true

    /**
     * edgeAngle must be non-null here, because a null value throws a NullPointerException before
     * any calculation.
     */
    override fun volume(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Double =
        computeLatvian(diameter, length, taperDir, taperSize, edgeAngle!!)

    override fun roundedDiameter(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Int =
        floor(diameter * 2).toInt()

    fun computeLatvian(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double): Double {
        val dia = preciseDiameter(diameter, length, taperDir, taperSize, edgeAngle)
        // The length is cut down to one decimal, so 4.37 becomes 4.3, and this shorter length
        // drives both the end diameter and the volume.
        val len = floor(length * 10) / 10
        val endDia = dia + len * edgeAngle

        val volume = PI * (dia.pow(2) + endDia.pow(2)) * len
        // Dividing by 4 turns PI times the squared diameters into circle areas, and the 20000
        // divisor halves their sum and rescales it; the result keeps three decimal places.
        return roundToPlaces(volume / (4 * 20000), 3)
    }

}
