/*
 * Computes an experimental log volume as a cylinder whose diameter is taken at mid-length.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import kotlin.math.floor
import kotlin.math.pow

class PolishFormula : VolumeFormula() {

    override fun getKey(): String = "polish"

    override fun getLabel(context: Context): String = context.getString(R.string.polish_formula)

    override fun getFlags(): Int = 0x10000

    override fun getDescription(context: Context): String = context.getString(R.string.polish_formula)

    override fun getId(): Int = 22

    override fun isExperimental(): Boolean = true

    /**
     * edgeAngle is required; a null value throws before computing.
     */
    override fun volume(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Double =
        computePolish(diameter, length, taperDir, taperSize, edgeAngle!!)

    override fun roundedDiameter(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Int =
        floor(diameter * 2).toInt()

    fun computePolish(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double): Double {
        val dia = preciseDiameter(diameter, length, taperDir, taperSize, edgeAngle)
        // Half the length times edgeAngle is added, so a diameter of 30 with length 4 and
        // edgeAngle 1 gives a mid diameter of 32.
        val centerDia = dia + length * edgeAngle / 2

        // 7.85e-05 equals PI / 4 / 10000 rounded to three figures, so this is a rescaled circle
        // area times the full, untruncated length.
        return centerDia.pow(2.0) * 7.85e-05 * length
    }

}
