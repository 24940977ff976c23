/*
 * Feature source over the current account's feature preferences, at priority 3, so
 * FeatureOverrides at 1 is consulted first.
 */
package ee.almemex.util.features

import android.content.SharedPreferences
import ee.almemex.inject.BaseInjector
import ee.almemex.util.BugsnagReporter
import ee.almemex.util.PreferencesProvider

object DefaultFeatureSource : PreferenceFeatureSource {
    override val priority = 3

    override val preferences: SharedPreferences
        get() = PreferencesProvider.getCurrentPreferences(BaseInjector.component().context())

    fun setEnabledFeatures(keys: List<String>) {
        val editor = preferences.edit()
        // Clears every core key first, so afterwards the stored set is exactly the valid keys
        // passed in.
        CoreFeature.values().forEach { editor.remove(it.key) }
        keys.forEach {
            if (it in legacyFeatureKeys) {
                // Legacy key, skipped
            } else try {
                editor.putBoolean(CoreFeature.findByKey(it).key, true)
            } catch (e: IllegalArgumentException) {
                // An unknown key is reported and skipped; the other keys still get written.
                BugsnagReporter.logExceptionWithMessage(e, "Invalid feature key: $it")
            }
        }
        editor.apply()
    }
}
