package ee.almemex.fieldwidgets

import ee.almemex.models.CustomField
import ee.almemex.models.SelectionValue

/**
 * Use a spinner (dropdown) with the given [CustomField.selectionValues]
 * sorted by rank for field value selection.
 */
class SortedOptionsWidget(
    override val field: CustomField
) : BaseWidget(field) {
    /**
     * Requires selectionValues to be non-null, which holds because createFieldWidgets picks this
     * widget only when hasSelectionValues(). The sort is stable, so equal ranks keep their list
     * order.
     */
    override val options: List<String>
        get() =this.field.selectionValues!!
            .sortedWith(OptionComparator<SelectionValue>())
            .map(SelectionValue::value)

    /**
     * Compares [SelectionValue]s by [SelectionValue.rank].
     */
    private class OptionComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int =
            compareValues((o1 as SelectionValue).rank,
                (o2 as SelectionValue).rank)
    }
}
