package ee.almemex.pilefields

import android.content.Context
import ee.almemex.fieldwidgets.falseLabel
import ee.almemex.fieldwidgets.trueLabel
import ee.almemex.models.CustomFieldEntry
import ee.almemex.util.DateFormats

/**
 * Shared helpers that implement the field value model:
 *
 * - boolean fields stored as "1"/"0" are displayed as localized yes/no labels.
 *   - FieldValues.toDisplayValue converts from internal values to displayable text.
 *   - FieldValues.toInternalValue converts localized yes/no labels to internally stored "1"/"0".
 * - date and date/time fields are stored internally as long timestamps and shown to the user formatted.
 *   - FieldValues.formatEntry converts from internal models to displayable text.
 */
object FieldValues {
    /**
     *   converts from localized yes/no labels to internally stored "1"/"0"
     *   any other value: throws IllegalStateException
     */
    fun toInternalValue(context: Context, textValue: String): String {
        // Labels are compared with the current locale's text, so a label stored under another
        // locale throws.
        return when (textValue) {
            trueLabel(context) -> "1"
            falseLabel(context) -> "0"
            else -> throw IllegalStateException("Boolean field value should be ${trueLabel(context)} or ${falseLabel(context)}, but is $textValue")
        }
    }

    /**
     *   converts from internally stored "1"/"0" to localized yes/no labels
     *   any other value: throws IllegalStateException
     */
    fun toDisplayValue(context: Context, internalValue: String): String {
        // Only the exact strings "1" and "0" are accepted; "true", " 1" or an empty string throw.
        return when (internalValue) {
            "1" -> trueLabel(context)
            "0" -> falseLabel(context)
            else -> throw IllegalStateException("Boolean field value should be 1 or 0, but is $internalValue")
        }
    }

    /**
     *   boolean fields (input type 2) -> localized yes/no labels
     *   date/time fields (input types 6 and 7) -> formatted date/time
     *   any other type of fields -> as-is
     */
    fun formatEntry(context: Context, entry: CustomFieldEntry, inputType: Int): String {
        // A null value gives an empty string for every input type, before the type is looked at.
        val value = entry.value ?: return ""
        return when (inputType) {
            // Date values must hold a numeric timestamp; any other text makes toLong() throw
            // NumberFormatException.
            7 -> formatDateValue(value.toLong(), inputType)
            6 -> formatDateValue(value.toLong(), inputType)
            2 -> toDisplayValue(context, value)
            else -> value
        }
    }

    /**
     *   input type 6 -> date, input type 7 -> date and time
     */
    fun formatDateValue(internalValue: Long, inputType: Int): String {
        // Only types 6 and 7 are accepted, so callers must check the type before calling.
        return when (inputType) {
            7 -> DateFormats.formatMinute(internalValue)
            6 -> DateFormats.formatDate(internalValue)
            else -> throw IllegalStateException("Invalid inputType: $inputType")
        }
    }
}
