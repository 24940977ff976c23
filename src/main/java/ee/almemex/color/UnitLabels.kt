/*
 * Turns each unit into a display label read from Android string resources, so labels follow the
 * app's resource locale. Compound slope and volume-per-mass units are built by joining two simple
 * labels with a slash. The when expression covers every Unit object and has no else branch, so
 * adding a unit breaks compilation until it gets a label here.
 */
package ee.almemex.color

import android.content.Context

import ee.almemex.R

object UnitLabels {

    @JvmStatic
    fun unitLabel(context: Context, unit: Unit): String {
        return when (unit) {
            Unit.LengthUnit.Centimeter -> context.getString(R.string.cm)
            Unit.LengthUnit.Meter -> context.getString(R.string.m)
            Unit.LengthUnit.Inch -> context.getString(R.string.inches_short)
            Unit.LengthUnit.Foot -> context.getString(R.string.feet_short)

            Unit.LengthUnit.Vara -> context.getString(R.string.unit_vara)
            Unit.VolumeUnit.CubicMeter -> context.getString(R.string.m3)
            Unit.VolumeUnit.Stere -> context.getString(R.string.stere)
            Unit.VolumeUnit.CubicFoot -> context.getString(R.string.cubic_feet_short)
            Unit.VolumeUnit.BoardFoot -> context.getString(R.string.board_feet_short)
            Unit.VolumeUnit.Cord -> context.getString(R.string.cord)
            Unit.VolumeUnit.RumaMeter -> context.getString(R.string.unit_ruma_meters)
            Unit.VolumeUnit.Pmt -> context.getString(R.string.unit_pmt)
            Unit.MassUnit.Kilogram -> context.getString(R.string.kg)
            Unit.MassUnit.Pound -> context.getString(R.string.lbs)
            // ShortTon and Tonne resolve to the same string, so a label alone does not tell them
            // apart.
            Unit.MassUnit.ShortTon -> context.getString(R.string.ton)
            Unit.MassUnit.Tonne -> context.getString(R.string.ton)

            // The slope label is the centimeter label, a slash, then the meter label, and the
            // string is built fresh on each call.
            Unit.SlopeUnit.CentimeterPerMeter ->
                "${context.getString(R.string.cm)}/${context.getString(R.string.m)}"
            Unit.SlopeUnit.InchPerFoot ->
                "${context.getString(R.string.inches_short)}/${context.getString(R.string.feet_short)}"

            // Every per-ton label reuses R.string.ton as its denominator, whichever ton its factor
            // is based on.
            Unit.VolumePerMassUnit.CubicMeterPerTon ->
                "${context.getString(R.string.m3)}/${context.getString(R.string.ton)}"
            Unit.VolumePerMassUnit.CubicFootPerTon ->
                "${context.getString(R.string.cubic_feet_short)}/${context.getString(R.string.ton)}"
            Unit.VolumePerMassUnit.BoardFootPerTon ->
                "${context.getString(R.string.board_feet_short)}/${context.getString(R.string.ton)}"
        }
    }
}
