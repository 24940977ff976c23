package ee.almemex.db

import ee.almemex.models.Species

/** Loads and saves the account's assortment catalog. */
abstract class AssortmentStore {
    abstract fun getAll(): List<Species>

    /** The assortments that are not hidden. */
    fun getVisible(): List<Species> = getAll().filter { !it.isHidden }

    /**
     * Linear scan. If ids repeat, the first match in list order wins.
     */
    fun findById(id: Int): Species? = getAll().firstOrNull { it.id == id }

    /** Returns the assortment with the given id, or a new one named by [nameFor]. */
    fun findOrCreate(id: Int): Species = findById(id) ?: Species(id, nameFor(id))

    abstract fun nameFor(id: Int): String

    abstract fun saveAll(assortments: List<Species>)
}
