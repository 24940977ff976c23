package ee.almemex.fieldwidgets

import android.content.Context
import ee.almemex.models.CustomField

/**
 * Creates [FieldWidget]s for the given [fields].
 *
 * @param context context that is used for [Context.getString].
 * @throws IllegalArgumentException if there is a field type that is not
 *  supported.
 */
fun createFieldWidgets(context: Context,
                       fields: List<CustomField>): List<FieldWidget> {

    val result = mutableListOf<FieldWidget>()
    for (field in fields) {
        val widget: FieldWidget
        // Selection values take priority over type. A field that has them always gets a spinner of
        // those options, whatever its type.
        if (field.hasSelectionValues) {
            widget = SortedOptionsWidget(field)
        } else {
            // Types 3 to 5 become the text input types in TextFieldWidget. Type 7 adds a time
            // picker after the date in DateTimeFieldWidget.
            when (field.type) {
                2 -> widget = BooleanFieldWidget(context, field)
                3, 4, 5 -> widget = TextFieldWidget(field)
                6, 7 -> widget = DateTimeFieldWidget(field)
                else -> throw IllegalArgumentException(
                    "Cannot create instance of field with type ${field.type}")
            }
        }
        result += widget
    }
    return result
}
