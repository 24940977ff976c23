/*
 * Defines units in five categories, each with a factor relative to its category's base unit;
 * Conversions divides two such factors to convert within a category. The types themselves do not
 * stop mixing categories; Conversions refuses that at runtime.
 */
package ee.almemex.color

/** A measurement unit; [factor] converts a value in this unit to its category's base unit. */
sealed class Unit(val factor: Double) {

    sealed class LengthUnit(factor: Double) : Unit(factor) {
        object Meter : LengthUnit(1.0)
        object Centimeter : LengthUnit(0.01)
        object Inch : LengthUnit(0.0254)
        object Foot : LengthUnit(0.3048)
        object Vara : LengthUnit(0.84)
    }

    sealed class VolumeUnit(factor: Double) : Unit(factor) {
        object CubicMeter : VolumeUnit(1.0)
        /**
         * Stere shares the cubic meter factor, so converting between the two leaves the number
         * unchanged.
         */
        object Stere : VolumeUnit(1.0)
        object RumaMeter : VolumeUnit(1.513)
        object CubicFoot : VolumeUnit(0.028316846592)
        object BoardFoot : VolumeUnit(0.002359737216)
        object Cord : VolumeUnit(3.62456)
        object Pmt : VolumeUnit(0.0027624309392265192)
    }

    sealed class MassUnit(factor: Double) : Unit(factor) {
        object Kilogram : MassUnit(1.0)
        object Tonne : MassUnit(1000.0)
        object Pound : MassUnit(0.453592)
        object ShortTon : MassUnit(907.18474)
    }

    sealed class SlopeUnit(factor: Double) : Unit(factor) {
        object CentimeterPerMeter : SlopeUnit(1.0)
        /**
         * The factor is 0.0254 / 0.3048 = 0.08333 meters per meter, times 100 to express it in
         * centimeters per meter.
         */
        object InchPerFoot : SlopeUnit(8.333333333333334)
    }

    sealed class VolumePerMassUnit(factor: Double) : Unit(factor) {
        object CubicMeterPerTon : VolumePerMassUnit(1.0)
        /**
         * The cubic foot factor is divided by the short ton's mass in tonnes: 0.028316846592 /
         * 0.90718474. BoardFootPerTon follows the same rule with the board foot factor.
         */
        object CubicFootPerTon : VolumePerMassUnit(0.031213980288072308)
        object BoardFootPerTon : VolumePerMassUnit(0.0026011650240060254)
    }
}
