/*
 * Resolves SharedPreferences through the injected AccountPrefsProvider, taking account ids from
 * the profile repository. Per account it hands out account prefs or feature prefs, the latter read
 * by DefaultFeatureSource, and it also hands out app-wide prefs. Members marked JvmStatic are
 * static from Java; the rest need the companion name accessor.
 */
package ee.almemex.util

import android.content.Context
import android.content.SharedPreferences
import ee.almemex.inject.BaseInjector

class PreferencesProvider {

    companion object accessor {

        /**
         * Resolved when the companion is first used, so the injector component must already be set
         * up by then.
         */
        private val baseSharedPreferences: AccountPrefsProvider = BaseInjector.component().sharedPreferencesBase()

        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences {
            // The current id is looked up on every call, so an account switch shows up on the next
            // call.
            val accountId = BaseInjector.component().profileRepository().getCurrentId(context)
            return getPreferencesById(context, accountId)
        }

        @JvmStatic
        fun getPreferencesById(context: Context, accountId: Int): SharedPreferences {
            return baseSharedPreferences.getAccountPrefs(context, accountId)
        }

        fun getAllPreferences(context: Context): MutableList<SharedPreferences> {
            // One prefs object per profile id, in the repository's order; empty when there are no
            // profiles.
            return BaseInjector.component().profileRepository().getProfileIds(context).map { getPreferencesById(context, it) }.toMutableList()
        }

        @JvmStatic
        fun getDefaultPreferences(context: Context): SharedPreferences {
            return baseSharedPreferences.getAppPrefs(context)
        }

        fun getCurrentPreferences(context: Context): SharedPreferences {
            val accountId = BaseInjector.component().profileRepository().getCurrentId(context)
            return baseSharedPreferences.getFeaturePrefs(context, accountId)
        }

        @JvmStatic
        fun getPreferencesForId(context: Context, accountId: Int): SharedPreferences {
            return baseSharedPreferences.getFeaturePrefs(context, accountId)
        }
    }
}
