/*
 * Backs the assortment catalog with the content provider's wood characteristic table, scoped to
 * the current account from ProfileRepository. The first getAll call runs fetchAll through the lazy
 * property, and later calls reuse that list, including those made by findById and nameFor. saveAll
 * writes through one batch of inserts but does not refresh the cached list, so reads after a save
 * still return what was loaded first.
 */
package ee.almemex.db

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import ee.almemex.R
import ee.almemex.models.Species
import ee.almemex.util.ProfileRepository

class ProviderAssortmentStore(
    private val context: Context,
    private val accountManager: ProfileRepository,
) : AssortmentStore() {
    /**
     * Initialized once per store instance, and the account id is read at that moment, so a later
     * account switch is not reflected in this list.
     */
    private val assortmentsLazy: List<Species> by lazy { fetchAll() }

    override fun getAll(): List<Species> = assortmentsLazy

    /**
     * Unknown ids fall back to the localized id label plus the number; for example, id 7 yields
     * that label followed by " 7".
     */
    override fun nameFor(id: Int): String = findById(id)?.name ?: "${context.getString(R.string.id)} $id"

    override fun saveAll(assortments: List<Species>) {
        val operations =
            ArrayList(
                assortments.map { assortment ->
                    val values =
                        ContentValues().apply {
                            put("_id", assortment.id)
                            put("account_id", accountManager.getCurrentId(context))
                            put("name", assortment.name)
                            put("wood_type", assortment.minimum)
                            put("wood_quality", assortment.maximum)
                            put("log_length", assortment.ratio)
                            put("hidden", assortment.hiddenFlag)
                            put("weight_coef", assortment.scale)
                            put("min_diameter", assortment.lowerBound)
                            put("max_diameter", assortment.upperBound)
                        }
                    ContentProviderOperation
                        .newInsert(MyContentProvider.woodCharacteristicUri)
                        .withValues(values)
                        .build()
                },
            )
        // All inserts go through a single applyBatch call, and any exception it throws propagates
        // to the caller.
        context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, operations)
    }

    private fun fetchAll(): List<Species> {
        // Rows are filtered by account id and ordered by name; the non-null assertion throws if
        // the resolver returns no cursor.
        val query =
            context.contentResolver.query(
                MyContentProvider.woodCharacteristicUri,
                MeasurementDatabaseHelper.WOOD_CHARACTERISTIC_COLUMNS,
                "account_id=${accountManager.getCurrentId(context)}",
                null,
                "name",
            )!!
        val assortments = ArrayList<Species>()
        while (query.moveToNext()) {
            // Index 0 is read as the id and index 1 as the name; each later column is copied only
            // when it is not NULL, otherwise the Species default stays.
            val assortment = Species().apply { id = query.getInt(0) }
            assortment.name = query.getString(1)
            if (!query.isNull(2)) {
                assortment.minimum = query.getInt(2)
            }
            if (!query.isNull(3)) {
                assortment.maximum = query.getInt(3)
            }
            if (!query.isNull(4)) {
                assortment.ratio = query.getFloat(4)
            }
            if (!query.isNull(5)) {
                assortment.hiddenFlag = query.getInt(5)
            }
            if (!query.isNull(6)) {
                assortment.scale = query.getDouble(6)
            }
            if (!query.isNull(7)) {
                assortment.lowerBound = query.getDouble(7)
            }
            if (!query.isNull(8)) {
                assortment.upperBound = query.getDouble(8)
            }
            assortments.add(assortment)
        }
        query.close()
        return assortments
    }
}
