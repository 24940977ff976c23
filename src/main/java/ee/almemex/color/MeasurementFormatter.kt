/*
 * Converts and formats measurements between stored default units and the unit system saved in the
 * app's default preferences. Values arrive in the field's default unit. Conversions converts them
 * to the unit UnitMapper picks for the current preference, the shared Locale.US DecimalFormat
 * formats them, and UnitLabels supplies the suffix. Every call rereads the preference, so a change
 * made through setUnitSystem takes effect on the next call. setUnitSystem and formulaUnitSystem
 * each accept only their own fixed set of system codes.
 */
package ee.almemex.color

import android.content.Context

import ee.almemex.util.PreferencesProvider
import ee.almemex.util.roundToPlaces

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class MeasurementFormatter(private val context: Context) {

    /**
     * All formatting methods share this one instance, and each applies its own pattern right
     * before formatting because applyPattern replaces the previous pattern. Locale.US fixes '.' as
     * the decimal separator.
     */
    private val decimalFormat: DecimalFormat =
        NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    /**
     * This is the inverse of toPreferredUnit: when the preferred unit is Centimeter, a Diameter of
     * 30 becomes 30 * (0.01 / 1.0) = 0.3 meters.
     */
    fun toBaseUnit(value: Double, field: Field): Double =
        Conversions.convertValue(
            value,
            from = UnitMapper.unitFor(field, getUnitSystem()),
            to = UnitMapper.defaultUnit(field)
        )

    fun toPreferredUnit(value: Double, field: Field): Double =
        Conversions.convertValue(
            value,
            from = UnitMapper.defaultUnit(field),
            to = UnitMapper.unitFor(field, getUnitSystem())
        )

    fun toPreferredUnitRounded(value: Double, field: Field, decimals: Int): Double =
        toPreferredUnit(value, field).roundToPlaces(decimals)

    /**
     * The "0" pattern drops decimals, so 0.304 m shown in centimeters becomes "30" followed
     * directly by the label, with no space.
     */
    fun formatValueWithUnit(value: Double, field: Field): String =
        formatWithUnitPattern(value, field, "0")

    fun formatWithUnitPattern(
        value: Double,
        field: Field,
        pattern: String
    ): String {
        return formatValue(value, field, pattern) +
                UnitLabels.unitLabel(context, UnitMapper.unitFor(field, getUnitSystem()))
    }

    /**
     * The value must be in the field's default unit, because it is converted before the pattern is
     * applied.
     */
    fun formatValue(value: Double, field: Field, pattern: String): String {
        val displayValue = toPreferredUnit(value, field)
        decimalFormat.applyPattern(pattern)
        return decimalFormat.format(displayValue)
    }

    /**
     * The system code is first narrowed by formulaUnitSystem, so only 65536 or 131072 reaches
     * UnitMapper.
     */
    fun formulaUnit(system: Int): Unit {
        val unitSystem = formulaUnitSystem(system)
        return UnitMapper.unitFor(Field.Stack, unitSystem)
    }

    fun unitLabelForSystem(system: Int): String {
        return UnitLabels.unitLabel(context, formulaUnit(system))
    }

    /**
     * This formats the field's secondary scale value rather than a measurement; when Diameter's
     * preferred unit is Centimeter it gives "100" plus the centimeter label.
     */
    @JvmOverloads
    fun formattedWithUnit(field: Field, pattern: String = "0"): String {
        val scale = secondaryScale(field)
        val unitLabel = preferredUnitLabel(field)
        decimalFormat.applyPattern(pattern)
        return decimalFormat.format(scale) + unitLabel
    }

    fun formulaUnitSystem(system: Int): Int {
        // Only three codes pass, and the result is always 65536 or 131072. For 196608 the stored
        // preference decides: a stored 131072 gives 131072, and any other stored value, such as
        // 132096, gives 65536.
        require(
            system == 65536 ||
                    system == 131072 ||
                    system == 196608
        ) {
            "Illegal formula unit system: $system"
        }

        // 196608 follows the user's preference between the two base systems
        return when {
            system == 131072 -> 131072
            system == 196608
                    && getUnitSystem() == 131072 -> 131072
            else -> 65536
        }
    }

    fun primaryScale(field: Field): Double =
        FieldScale.primaryScale(field, unit = preferredUnit(field)).toDouble()

    fun secondaryScale(field: Field): Double =
        FieldScale.secondaryScale(field, unit = preferredUnit(field)).toDouble()

    fun preferredUnit(field: Field): Unit = UnitMapper.unitFor(field, getUnitSystem())

    fun preferredUnitLabel(field: Field): String {
        val unit = preferredUnit(field)
        return UnitLabels.unitLabel(context, unit)
    }

    /**
     * Falls back to 65536 when nothing has been stored under "unitSystem".
     */
    fun getUnitSystem(): Int = PreferencesProvider
        .accessor
        .getDefaultPreferences(context)
        .getInt("unitSystem", 65536)

    /**
     * Applies the same ColorMask.redChannel reduction that unitFor uses before resolving a base
     * system.
     */
    fun getUnitSystemKind(): Int = ColorMask.redChannel(getUnitSystem())

    /**
     * Any code outside these five throws IllegalArgumentException before anything is written, and
     * apply() stores the value asynchronously. 196608, which formulaUnitSystem accepts, is
     * rejected here.
     */
    fun setUnitSystem(system: Int) {
        require(
            system == 65536 ||
                    system == 66560 ||
                    system == 132096 ||
                    system == 131072 ||
                    system == 67584
        ) {
            "Invalid unit system or preference"
        }
        PreferencesProvider
            .accessor
            .getDefaultPreferences(context)
            .edit()
            .putInt("unitSystem", system)
            .apply()
    }

    /**
     * Each branch passes the same value on, so the check in setUnitSystem alone decides what is
     * stored.
     */
    fun setUnitSystemChecked(system: Int) {
        if (system == 65536) {
            setUnitSystem(65536)
        } else if (system == 131072) {
            setUnitSystem(131072)
        } else {
            setUnitSystem(system)
        }
    }
}
