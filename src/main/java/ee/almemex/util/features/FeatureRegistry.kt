/*
 * Answers whether a feature is on by asking sources in ascending priority; the first with a value
 * wins, otherwise the feature's default.
 */
package ee.almemex.util.features

object FeatureRegistry {
    private var providers = emptyList<FeatureSource>()

    private var overrides: FeatureOverrides? = null

    private var activeProviders = emptyList<FeatureSource>()

    private fun sortProviders() {
        // Lower number is asked first; sortedBy is stable, so equal priorities keep list order.
        activeProviders = (providers + listOfNotNull(overrides)).sortedBy { it.priority }
    }

    /**
     * Replaces earlier extra providers; before this runs, only overrides are consulted.
     */
    fun registerProviders(extraProviders: List<FeatureSource>) {
        providers = mutableListOf<FeatureSource>().apply {
            add(DefaultFeatureSource)
            extraProviders.forEach { add(it) }
        }

        sortProviders()
    }

    @JvmStatic
    fun isFeatureEnabled(feature: Feature): Boolean {
        val provider = activeProviders.firstOrNull { it.hasOverride(feature) }

        return provider?.isEnabled(feature) ?: feature.isEnabledByDefault
    }

    fun setFeatureOverrides(featureOverrides: FeatureOverrides?) {
        overrides = featureOverrides
        sortProviders()
    }
}
