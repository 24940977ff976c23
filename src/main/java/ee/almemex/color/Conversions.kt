/*
 * Converts numbers between units of one category by scaling through each unit's factor, with a
 * variant that passes the converted result to snapToStep.
 */
package ee.almemex.color

import ee.almemex.util.snapToStep

object Conversions {

    @JvmStatic
    fun convertValue(value: Double, from: Unit, to: Unit): Double {
        // Only units of the same category can be converted into each other
        require(
            from is Unit.LengthUnit && to is Unit.LengthUnit ||
                    from is Unit.VolumeUnit && to is Unit.VolumeUnit ||
                    from is Unit.MassUnit && to is Unit.MassUnit ||
                    from is Unit.SlopeUnit && to is Unit.SlopeUnit ||
                    from is Unit.VolumePerMassUnit && to is Unit.VolumePerMassUnit
        ) {
            "Cannot convert from $from to $to"
        }

        // Both factors are relative to the category's base unit, so 10 inches to centimeters gives
        // 10 * (0.0254 / 0.01) = 25.4.
        return value * (from.factor / to.factor)
    }

    /**
     * The decimals argument goes to snapToStep only after the full, unrounded conversion.
     */
    @JvmStatic
    fun convertValueRounded(value: Double, from: Unit, to: Unit, decimals: Double): Double =
        convertValue(value, from, to).snapToStep(decimals)

}
