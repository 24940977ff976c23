/*
 * Supplies SharedPreferences for three scopes from a Context: app-wide settings, one account's
 * settings, and one account's feature settings.
 */
package ee.almemex.util

import android.content.Context
import android.content.SharedPreferences

interface AccountPrefsProvider {
    fun getAppPrefs(context: Context): SharedPreferences
    fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences
    fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences
}
