/*
 * Computes a board-foot log volume. The length in whole feet is split into segments of at most 20
 * feet, and segment i starts at the truncated diameter plus 2 * i. Each segment is summed in
 * sections of up to four feet with a quadratic in the diameter. The segment sums are added and
 * converted to cubic meters, while roundedDiameter is computed separately and volume does not use
 * it.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.roundToIntWithMode
import ee.almemex.util.roundToPlaces
import ee.almemex.util.snapToStep
import ee.almemex.color.Conversions
import ee.almemex.color.Unit
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

class International420Formula : VolumeFormula() {

    override fun getKey(): String = "international-4-20"

    override fun getLabel(context: Context): String = context.getString(R.string.formula_international420)

    override fun getFlags(): Int = 0x20000

    override fun getDescription(context: Context): String = context.getString(R.string.formula_international420_settings)

    override fun getId(): Int = 5

    override fun volume(diameter: Double, height: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Double {
        val length = Conversions.convertValue(height, Unit.LengthUnit.Meter, Unit.LengthUnit.Foot)
        // The diameter is truncated toward zero, so 11.8 becomes 11, and this whole number is the
        // base for every segment offset.
        val dia = preciseDiameter(diameter, height, taperDir, taperSize, edgeAngle).toInt()
        // Rounding to four places first lets a length such as 15.99999 feet count as 16 whole feet
        // in splitSegments.
        val segments = splitSegments(roundToPlaces(length, 4))
        val offsets = buildOffsets(dia, segments)
        var volume = 0.0
        // Both lists have the same size because buildOffsets sizes its result from the segment
        // list.
        for (i in segments.indices) {
            val part = segments[i]
            val offset = offsets[i]
            volume += sumSegments(offset, part)
        }
        return Conversions.convertValue(volume, Unit.VolumeUnit.BoardFoot, Unit.VolumeUnit.CubicMeter)
    }

    /**
     * Twice the diameter is converted from centimeters to inches, snapped to a 0.1 step and
     * rounded half down, so 12.5 gives 12.
     */
    override fun roundedDiameter(diameter: Double, length: Double, taperDir: Int, taperSize: Int, edgeAngle: Double?): Int =
        roundToIntWithMode(
            snapToStep(Conversions.convertValue(diameter * 2, Unit.LengthUnit.Centimeter, Unit.LengthUnit.Inch), 0.1),
            RoundingMode.HALF_DOWN
        )

    // Walks the segment in sections of up to four feet, the diameter growing 0.125 per foot;
    // the sum is rounded to a multiple of 5.
    private fun sumSegments(offsetFeet: Int, totalFeet: Int): Double {
        var sumTenthMicroCuFt = 0.0
        var offsetInch = 0
        while (offsetInch < totalFeet) {
            // For a 14-foot segment the sections are 4, 4, 4 and 2 feet, at diameters offset,
            // offset + 0.5, offset + 1.0 and offset + 1.5.
            val offsetFt = offsetFeet + offsetInch * 0.125
            val segmentFt = min(totalFeet - offsetInch, 4)
            sumTenthMicroCuFt += sectionVolume(offsetFt, segmentFt)
            offsetInch += segmentFt
        }
        return round(sumTenthMicroCuFt / 5) * 5
    }

    companion object {

        // Splits the length into near-equal even parts of at most 20 feet; the odd feet go to the last parts.
        fun splitSegments(length: Double): MutableList<Int> {
            val lengthFt = wholeFeet(length)
            val partsCount = ceil(lengthFt / 20.0)
            // Example: 45 feet gives three parts with segLen floor(15 / 2) * 2 = 14 and three feet
            // left over; the last part gets 2 and the middle part 1, giving 14, 15, 16.
            val segLen = (floor((lengthFt / partsCount) / 2) * 2).toInt()
            var leftOvers = lengthFt - segLen * partsCount.toInt()
            var segment = partsCount.toInt()
            val segmentsFt = MutableList(segment) { segLen }
            var part = segment - 1
            while (leftOvers != 0) {
                val add = min(leftOvers, 2)
                segmentsFt[part] += add
                leftOvers -= add
                part--
            }
            return segmentsFt
        }

        fun buildOffsets(offsetFeet: Int, segmentLengthsFeet: MutableList<Int>): MutableList<Int> {
            val offset = offsetFeet
            val segmentsCount = segmentLengthsFeet.size
            val offsetsFt = MutableList(segmentsCount) { i ->
                offset + 2 * i
            }

            return offsetsFt
        }

        fun wholeFeet(length: Double): Int = floor(length).toInt()

        /**
         * For diameter 10 this gives 19.9 - 6.42 = 13.48; sectionVolume scales it linearly, so a
         * two-foot section counts half of that.
         */
        fun fourFootVolume(diameter: Double): Double = diameter.pow(2) * 0.199 - diameter * 0.642

        fun sectionVolume(diameter: Double, lengthFeet: Int): Double = fourFootVolume(diameter) * (lengthFeet / 4.0)
    }

}
