/*
 * Turns custom field entries into FieldRow items in input order. Entries with a null value are
 * skipped, and each remaining key is looked up through a new AssortmentLoader made for every build
 * call.
 */
package ee.almemex.pilefields

import ee.almemex.db.AssortmentLoader
import ee.almemex.inject.Injector
import ee.almemex.models.CustomFieldEntry

/**
 * Builds the list of displayable field rows for the entries that have a value.
 */
object FieldListBuilder {

    @JvmStatic
    fun build(entries: List<CustomFieldEntry>): List<FieldItem> {
        val context = Injector.component().context()
        val accountManager = Injector.component().profileRepository()
        val assortmentLoader = AssortmentLoader(context, accountManager)

        val items = mutableListOf<FieldItem>()

        for (entry in entries) {
            if (entry.value == null) {
                continue
            }

            val field = assortmentLoader.load(entry.fieldKey)
            // A type-2 value other than "1"/"0", or a non-numeric type 6 or 7 value, throws out of
            // build.
            val formattedValue = FieldValues.formatEntry(context, entry, field.type)

            items.add(FieldRow(field.name, formattedValue))
        }

        return items
    }
}
