/*
 * Decides at random whether to validate, gated by the RANDOM_VALIDATION feature and a stored
 * period in the current account's preferences.
 */
package ee.almemex.util

import android.content.Context
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import kotlin.random.Random

/**
 * @return true with a probability of
 * 1 / the "random_validation_period" preference
 */
fun shouldValidateRandomly(context: Context): Boolean {
    with(PreferencesProvider.getPreferences(context)) {
        // Example: period 20 gives nextDouble() < 0.05, about one call in twenty; period 0 makes
        // the bound Infinity, so always true.
        return FeatureRegistry.isFeatureEnabled(CoreFeature.RANDOM_VALIDATION)
                && contains("random_validation_period")
                && Random.nextDouble() < 1.0 / getInt("random_validation_period", 1_000_000_000)
    }
}
