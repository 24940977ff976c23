/*
 * Chooses the unit each field is shown in for a given unit system code, and the default unit its
 * values are stored in. unitFor first checks three regional codes that replace a few fields' units
 * and return early. Otherwise it reduces the code through ColorMask.redChannel and passes it to
 * resolveUnit, which knows only the metric 65536 and imperial 131072 tables and throws for
 * anything else. MeasurementFormatter uses the two results as the ends of one conversion, so both
 * units for a field must be in the same category.
 */
package ee.almemex.color

object UnitMapper {

    /**
     * Both inner when expressions list every Field, so adding a field fails compilation until each
     * table maps it.
     */
    private fun resolveUnit(field: Field, unitSystem: Int): Unit {
        return when (unitSystem) {
            // Metric
            65536 -> when (field) {
                is Field.Bark -> Unit.VolumeUnit.CubicMeter
                is Field.Density -> Unit.VolumeUnit.CubicMeter
                is Field.Mass -> Unit.VolumeUnit.Stere

                is Field.Stack -> Unit.LengthUnit.Centimeter
                is Field.Diameter -> Unit.LengthUnit.Centimeter
                is Field.Radius -> Unit.LengthUnit.Centimeter
                is Field.Area -> Unit.LengthUnit.Centimeter
                is Field.Depth -> Unit.LengthUnit.Centimeter

                is Field.Height -> Unit.LengthUnit.Meter
                is Field.Girth -> Unit.LengthUnit.Centimeter
                is Field.Circumference -> Unit.LengthUnit.Meter
                is Field.Length -> Unit.LengthUnit.Centimeter
                is Field.Load -> Unit.LengthUnit.Meter
                is Field.Taper -> Unit.LengthUnit.Meter
                is Field.Distance -> Unit.LengthUnit.Meter

                is Field.Weight -> Unit.MassUnit.Kilogram

                is Field.Slope -> Unit.SlopeUnit.CentimeterPerMeter
                is Field.Lumber -> Unit.VolumePerMassUnit.CubicMeterPerTon
            }
            // Imperial
            131072 -> when (field) {
                is Field.Bark, Field.Density -> Unit.VolumeUnit.CubicFoot
                is Field.Mass -> Unit.VolumeUnit.Cord

                is Field.Stack, Field.Diameter, Field.Radius, Field.Area, Field.Depth -> Unit.LengthUnit.Inch

                // Plain and "is" matches behave the same here because each Field member is a
                // singleton object.
                Field.Height, Field.Circumference, Field.Load, Field.Taper, Field.Distance -> Unit.LengthUnit.Foot
                is Field.Girth, Field.Length -> Unit.LengthUnit.Inch

                Field.Weight -> Unit.MassUnit.Pound
                is Field.Slope -> Unit.SlopeUnit.InchPerFoot
                is Field.Lumber -> Unit.VolumePerMassUnit.CubicFootPerTon
            }
            else -> throw IllegalArgumentException("Invalid measurement system: $unitSystem")
        }
    }

    @JvmStatic
    fun defaultUnit(field: Field): Unit {
        return when (field) {
            Field.Bark, Field.Density, Field.Mass -> Unit.VolumeUnit.CubicMeter
            Field.Stack -> Unit.LengthUnit.Centimeter
            Field.Diameter, Field.Height, Field.Girth, Field.Length,
            Field.Radius, Field.Circumference, Field.Taper, Field.Area,
            Field.Load, Field.Depth, Field.Distance -> Unit.LengthUnit.Meter
            Field.Weight -> Unit.MassUnit.Kilogram
            Field.Slope -> Unit.SlopeUnit.CentimeterPerMeter
            Field.Lumber -> Unit.VolumePerMassUnit.CubicMeterPerTon
        }
    }

    @JvmStatic
    fun unitFor(field: Field, unitSystem: Int): Unit {
        // Regional variants override a few fields before falling back to the base system
        when (unitSystem) {
            66560 -> when (field) {
                Field.Bark, Field.Density -> return Unit.VolumeUnit.RumaMeter
                else -> {}
            }

            67584 -> when (field) {
                is Field.Bark, is Field.Density -> return Unit.VolumeUnit.Pmt
                is Field.Radius, is Field.Circumference -> return Unit.LengthUnit.Vara
                is Field.Stack -> return Unit.LengthUnit.Inch
                else -> {}
            }

            132096 -> when (field) {
                Field.Bark, Field.Density -> return Unit.VolumeUnit.BoardFoot
                else -> {}
            }
        }

        // resolveUnit throws IllegalArgumentException unless this reduced value is 65536 or
        // 131072.
        val redUnitSystem = ColorMask.redChannel(unitSystem)
        return resolveUnit(field, redUnitSystem)
    }
}
