/*
 * Feature source holding booleans under each feature's key; any present key counts as an override,
 * even false.
 */
package ee.almemex.util.features

import android.content.SharedPreferences

interface PreferenceFeatureSource : FeatureSource {
    val preferences: SharedPreferences

    override fun hasOverride(feature: Feature) = preferences.contains(feature.key)

    override fun isEnabled(feature: Feature) = preferences.getBoolean(feature.key, false)

}
