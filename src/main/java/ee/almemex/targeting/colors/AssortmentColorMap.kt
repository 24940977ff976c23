/*
 * Gives each assortment id of a diameter profile a palette index in the profile's value order,
 * then resolves colors through ColorPalette.
 */
package ee.almemex.targeting.colors

import ee.almemex.inject.BaseInjector

class AssortmentColorMap(profileId: Int) {
    private var indexByAssortment: Map<Int, Int>? = null

    init {
        val profileRepo = BaseInjector.component().diameterProfileStore()
        val profile = profileRepo.findProfile(profileId)
        // If the profile is not found the map stays null, so every color is green.
        if (profile != null) {
            val indexes = HashMap<Int, Int>()
            for (assortmentId in profile.values.orEmpty()) {
                // The map's size before insertion numbers ids 0, 1, 2, and so on; for values [5,
                // 7] that gives 5→0 and 7→1.
                indexes[assortmentId] = indexes.size
            }
            indexByAssortment = indexes
        }
    }

    fun colorFor(assortmentId: Int?) = ColorPalette.colorFor(indexByAssortment, assortmentId)
}
