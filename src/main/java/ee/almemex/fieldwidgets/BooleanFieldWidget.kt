package ee.almemex.fieldwidgets

import android.content.Context
import ee.almemex.models.CustomField
import ee.almemex.models.CustomFieldEntry
import ee.almemex.pilefields.FieldValues

/**
 * Use a spinner (dropdown) with the values "yes" and "no"
 * for boolean values selection.
 */
class BooleanFieldWidget(
    private val context2: Context,
    override val field: CustomField
) : BaseWidget(field) {
    /**
     * Order matters: yes comes first. saveTo is inherited, so the stored preference holds the
     * displayed label, not the internal value.
     */
    override val options: List<String>
        get() = listOf(trueLabel(context2), falseLabel(context2))

    /**
     * Unlike the base class, useDefault never reads preferences here. A null value leaves the
     * selection unchanged.
     */
    override fun setValue(useDefault: Boolean, internalValue: String?) {
        // convert the internal value to the label shown in the spinner
        if (!useDefault && internalValue != null) {
            setSelectedText(FieldValues.toDisplayValue(context2, internalValue))
        }
    }

    override val value: CustomFieldEntry
        get() {
            val selectedText = getSelectedText()
            // Maps the shown label back to the internal form, as the reverse of the conversion in
            // setValue().
            val fieldValue = FieldValues.toInternalValue(context2, selectedText)
            return CustomFieldEntry(key, fieldValue)
        }
}
