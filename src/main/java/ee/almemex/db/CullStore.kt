package ee.almemex.db

import android.content.Context
import ee.almemex.R.string as StringIds
import ee.almemex.models.Section

/** Loads and saves the account's cull catalog. */
abstract class CullStore(
    val context: Context,
) {
    /**
     * Lazy, so loadAll runs on first lookup, after subclass properties are initialized, and at
     * most once per instance. saveAll does not reset it.
     */
    private val cullsLazy: List<Section> by lazy { loadAll() }

    protected abstract fun loadAll(): List<Section>

    abstract fun saveAll(culls: List<Section>)

    /** Looks up a cull by id. */
    fun findById(id: Int): Section? = cachedCulls().firstOrNull { it.id == id }

    /** Resolves a cull id to its name, falling back to a generic label for unknown id. */
    fun nameFor(id: Int): String = findById(id)?.name ?: "${context.getString(StringIds.cull)} $id"

    /** Returns the cull with the given id, or a new one named by [nameFor]. */
    fun findOrCreate(id: Int): Section = findById(id) ?: Section(id, nameFor(id))

    /** The culls that are not hidden. */
    fun visibleCulls(): List<Section> = cachedCulls().filter { !it.isHidden }

    /** Visible culls that carry a diameter range. */
    fun withDiameterRange(): List<Section> = cachedCulls().filter { !it.isHidden && (it.startValue != null || it.endValue != null) }

    /** Visible culls with an id above 3. */
    fun userCulls(): List<Section> = visibleCulls().filter { !it.isHidden && it.id > 3 }

    /** Visible culls that carry no diameter range. */
    fun typeOnlyCulls(): List<Section> = cachedCulls().filter { !it.isHidden && it.startValue == null && it.endValue == null }

    private fun cachedCulls(): List<Section> = cullsLazy
}
