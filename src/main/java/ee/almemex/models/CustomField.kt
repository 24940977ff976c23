/*
 * Holds one custom field's definition and its optional list of selection values.
 */
package ee.almemex.models

data class CustomField(
    val key: String,
    val name: String,
    val type: Int,
    val hidden: Boolean,
    val selectionValues: List<SelectionValue>? = null
) {
    /**
     * False for both a null and an empty list.
     */
    val hasSelectionValues: Boolean
        get() = !selectionValues.isNullOrEmpty()
}
