package ee.almemex.db

import android.content.ContentValues
import android.content.Context
import ee.almemex.models.CustomField
import ee.almemex.models.SelectionValue
import ee.almemex.util.ProfileRepository

/**
 * The current account's custom field definitions (custom_field2) and their selection values
 * (custom_selection_value2), read and written through the content provider.
 */
class AssortmentLoader(private val context: Context, private val accountManager: ProfileRepository) {

    /** Every field of the current account, hidden ones included, in the order they were stored. */
    fun load(): List<CustomField> {
        val cursor = context.contentResolver.query(
            MyContentProvider.customField2Uri,
            arrayOf("_key", "name", "type", "hidden"),
            "account_id = ?", arrayOf(accountId().toString()), null
        )!!
        val fields = mutableListOf<CustomField>()
        cursor.use {
            while (it.moveToNext()) {
                val key = it.getString(0)
                fields.add(CustomField(key, it.getString(1), it.getInt(2), it.getInt(3) != 0, loadSelectionValues(key)))
            }
        }
        return fields
    }

    /** The current account's field with this key; throws NoSuchElementException when there is none. */
    fun load(key: String): CustomField = load().first { it.key == key }

    /**
     * Makes the stored fields of the current account match [customFields]: listed fields are
     * updated or inserted with their selection values replaced, and stored fields missing from the
     * list are hidden (entries of saved measurements still refer to them, so they are kept).
     */
    fun saveCustomFields(customFields: List<CustomField>) {
        val resolver = context.contentResolver
        val accountId = accountId().toString()

        val hidden = ContentValues().apply { put("hidden", 1) }
        resolver.update(MyContentProvider.customField2Uri, hidden, "account_id = ?", arrayOf(accountId))

        for (field in customFields) {
            val values = ContentValues().apply {
                put("name", field.name)
                put("type", field.type)
                put("hidden", if (field.hidden) 1 else 0)
            }
            val updated = resolver.update(
                MyContentProvider.customField2Uri, values, "_key = ? AND account_id = ?", arrayOf(field.key, accountId)
            )
            if (updated == 0) {
                values.put("_key", field.key)
                values.put("account_id", accountId.toInt())
                resolver.insert(MyContentProvider.customField2Uri, values)
            }

            resolver.delete(MyContentProvider.customSelectionValue2Uri, "field_key = ?", arrayOf(field.key))
            for (selectionValue in field.selectionValues.orEmpty()) {
                resolver.insert(MyContentProvider.customSelectionValue2Uri, ContentValues().apply {
                    put("field_key", field.key)
                    put("value", selectionValue.value)
                    put("rank", selectionValue.rank)
                    put("hidden", if (selectionValue.hidden) 1 else 0)
                })
            }
        }
    }

    /** Null when the field has no selection values, as the sync gives them. */
    private fun loadSelectionValues(key: String): List<SelectionValue>? {
        val cursor = context.contentResolver.query(
            MyContentProvider.customSelectionValue2Uri,
            arrayOf("value", "rank", "hidden"),
            "field_key = ?", arrayOf(key), "rank"
        )!!
        val values = mutableListOf<SelectionValue>()
        cursor.use {
            while (it.moveToNext()) {
                values.add(SelectionValue(it.getString(0), it.getInt(1), it.getInt(2) != 0))
            }
        }
        return values.ifEmpty { null }
    }

    private fun accountId(): Int = accountManager.getCurrentId(context)
}
