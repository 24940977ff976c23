/*
 * FeatureRegistry calls isEnabled only after hasOverride returns true.
 */
package ee.almemex.util.features

interface FeatureSource {
    val priority: Int

    fun isEnabled(feature: Feature): Boolean
    fun hasOverride(feature: Feature): Boolean
}
