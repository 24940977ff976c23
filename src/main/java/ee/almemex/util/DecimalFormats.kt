/*
 * Picks a decimal-format pattern from the injected formatter's unit system and the unit and
 * diameter ids; the object forwards to it.
 */
package ee.almemex.util

import ee.almemex.inject.component

fun getDecimalPattern(unitId: Int, diameterId: Int?): String {
    val diameterTextFormat = component().measurementFormatter().getUnitSystem()
    return if (diameterTextFormat == 67584) {
        "0"
    } else if (unitId == 1
            && (diameterId!! == 3
                || (diameterId == 14
                        || diameterId == 25)
                && diameterTextFormat == 65536)) {
        "0.000"
    } else {
        "0.00"
    }
}

/** The function above for callers that name the class. */
object DecimalFormats {
    @JvmStatic
    fun getDecimalPattern(unitId: Int, diameterId: Int?): String = ee.almemex.util.getDecimalPattern(unitId, diameterId)
}
