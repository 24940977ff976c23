package ee.almemex.calc.volume

import kotlin.math.min
import kotlin.math.roundToInt

@Suppress("MagicNumber")
internal class GeorgianTable(private val table: List<List<Double>>) {

    /**
     * heightM in meters, used in range 0.5..9.5 with 0.01 step
     * diameterCm range from 3..120 with step 1, indexed from 3 => 0 to 120 => 117
     */
    @Suppress("ReturnCount")
    fun lookupValue(diameterCm: Int, heightM: Double): Double {
        // Below the table's range the result is zero rather than a negative index.
        if (diameterCm < 3 || heightM < 0.5) return 0.0
        // Heights above 9.5 are clamped to the last row. Example: 2.0 m gives row 150.
        val heightIndex = ((min(heightM, 9.5) - 0.5) / 0.01).roundToInt()
        // Diameters above 120 use the last column.
        val diameterIndex = min(diameterCm, 120) - 3
        return table[heightIndex][diameterIndex]
    }
}
