/*
 * Checks a height value against a lower and an upper bound for the unit reported by detectUnit,
 * where only CM and FEET_AND_INCHES are accepted and any other unit throws IllegalStateException.
 * Each check calls showError with a localized message and returns false when its bound is broken.
 * validate runs the lower check first, so the upper check and its message are reached only for
 * values that pass the minimum.
 */
package ee.almemex.overlay

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import ee.almemex.R
import ee.almemex.util.roundToPlaces
import ee.almemex.color.Conversions
import ee.almemex.color.Unit.LengthUnit as LinearUnit
import kotlin.math.roundToInt

class HeightValidator(
    context: Context,
    primaryInput: EditText,
    primaryLabel: TextView,
    secondaryInput: EditText,
    secondaryLabel: TextView,
    private val relaxedMinimum: Boolean
) : MeasureInput(context, primaryInput, primaryLabel, secondaryInput, secondaryLabel) {

    /**
     * The && short-circuits, so at most one error message is shown for a single value.
     */
    override fun validate(value: Double) = checkMinimum(value) && checkMaximum(value)

    private fun checkMaximum(value: Double): Boolean {
        val isBad = when (detectUnit()) {
            // For CM the value is compared directly, so 1000.5 fails and 1000 passes.
            UnitType.CM -> value > 1000

            UnitType.FEET_AND_INCHES -> {
                // The value is converted with Conversions from Meter to Inch, rounded to whole
                // inches, converted to Foot and rounded to 3 places before being compared with
                // 3000.
                val meters = Conversions.convertValue(value, LinearUnit.Meter, LinearUnit.Inch)
                val inches = meters.roundToInt()
                val feetsValue = Conversions.convertValue(inches.toDouble(), LinearUnit.Inch, LinearUnit.Foot)
                roundToPlaces(feetsValue, 3) > 3000
            }
            else -> throw IllegalStateException("Invalid input type: ${detectUnit()}")
        }

        return if (isBad) {
            val stringId = R.string.value_too_big
            showError(context.getString(stringId))
            false
        } else {
            true
        }
    }


    private fun checkMinimum(value: Double): Boolean {
        val unit = detectUnit()
        val isBad = when (unit) {
            UnitType.CM -> value < 1
            UnitType.FEET_AND_INCHES -> when {
                // With relaxedMinimum the raw value is compared with 0.99 without any conversion,
                // so 0.98 fails and 0.99 passes.
                relaxedMinimum -> value < 0.99

                else -> {
                    val meters = Conversions.convertValue(value, LinearUnit.Meter, LinearUnit.Inch)
                    val inches = meters.roundToInt()
                    val feetsValue = Conversions.convertValue(inches.toDouble(), LinearUnit.Inch, LinearUnit.Foot)
                    roundToPlaces(feetsValue, 3) < 4
                }
            }
            else -> throw IllegalStateException("Invalid input type: ${detectUnit()}")
        }

        return if (isBad) {
            val message = if (unit == UnitType.CM || relaxedMinimum) {
                context.getString(R.string.lower_than_100cm_warning)
            } else {
                context.getString(R.string.lower_than_min_warning, 4)
            }

            showError(message)
            false
        } else {
            true
        }
    }

}
