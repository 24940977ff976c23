/*
 * Forces features off or on at priority 1, ahead of other sources.
 */
package ee.almemex.util.features

class FeatureOverrides(
    restrictedFeatures: List<Feature>,
    requiredFeatures: List<Feature>,
) : FeatureSource {

    override val priority = 1

    /**
     * toMap keeps the last pair, so a feature in both lists ends up required.
     */
    private val overrideMap = (restrictedFeatures.map { it to false } +
            requiredFeatures.map { it to true }).toMap()

    override fun hasOverride(feature: Feature) = feature in overrideMap

    override fun isEnabled(feature: Feature) = overrideMap.getValue(feature)
}
