/*
 * Backs the cull catalog with the content provider's cull type table for the current account,
 * adding the default cull types defined in resources. loadAll reads the account's rows, appends
 * the defaults numbered from 1, and sorts the combined list by name; CullStore caches that result
 * lazily. saveAll writes culls back as one batch of inserts and leaves the cached list unchanged.
 */
package ee.almemex.db

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import ee.almemex.R
import ee.almemex.models.Section
import ee.almemex.util.ProfileRepository

/**
 * The account's cull catalog merged with the default cull types, sorted by name.
 */
class ProviderCullStore(
    context: Context,
    private val accountManager: ProfileRepository,
) : CullStore(context) {
    override fun loadAll(): List<Section> {
        val query =
            context.contentResolver.query(
                MyContentProvider.cullTypeUri,
                MeasurementDatabaseHelper.CULL_TYPE_COLUMNS,
                "account_id=${accountManager.getCurrentId(context)}",
                null,
                "name",
            )!!
        val loaded = ArrayList<Section>()
        while (query.moveToNext()) {
            // Index 0 is the id and index 1 the name; the range and hidden columns are copied only
            // when they are not NULL, so a NULL keeps the Section default.
            val cull = Section().apply { id = query.getInt(0) }
            cull.name = query.getString(1)
            if (!query.isNull(2)) {
                cull.startValue = query.getFloat(2)
            }
            if (!query.isNull(3)) {
                cull.endValue = query.getFloat(3)
            }
            if (!query.isNull(4)) {
                cull.hiddenFlag = query.getInt(4)
            }
            loaded.add(cull)
        }
        query.close()
        // Stored rows and defaults are concatenated as they are, so a stored cull and a default
        // with the same id both remain, and findById then returns whichever sorts first by name.
        return mergeSorted(loaded, defaultCullTypes())
    }

    override fun saveAll(culls: List<Section>) {
        val operations =
            ArrayList(
                culls.map { cull ->
                    val values =
                        ContentValues().apply {
                            put("_id", cull.id)
                            put("account_id", accountManager.getCurrentId(context))
                            put("name", cull.name)
                            put("min_diameter", cull.startValue)
                            put("max_diameter", cull.endValue)
                            put("hidden", cull.hiddenFlag)
                        }
                    ContentProviderOperation
                        .newInsert(MyContentProvider.cullTypeUri)
                        .withValues(values)
                        .build()
                },
            )
        context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, operations)
    }

    /** Concatenates the given lists and sorts the result by name. */
    private fun mergeSorted(vararg lists: List<Section>): List<Section> =
        ArrayList<Section>()
            .apply {
                lists.forEach { sorted -> sorted.forEach(::add) }
                // Sorting is skipped for zero or one element, where the order is already fixed.
                if (size > 1) sortWith(NameComparator())
            }

    private class NameComparator : Comparator<Section> {
        override fun compare(
            lhs: Section,
            rhs: Section,
        ): Int = compareValues(lhs.name, rhs.name)
    }

    /** The cull types from resources, numbered from 1. */
    private fun defaultCullTypes(): List<Section> =
        context.resources
            .getStringArray(R.array.cull_types_array)
            .mapIndexed { index, name -> Section(index + 1, name) }
}
