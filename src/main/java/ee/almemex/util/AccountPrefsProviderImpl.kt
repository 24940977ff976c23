/*
 * Implements AccountPrefsProvider with Android SharedPreferences. App-wide settings come from the
 * default preferences file. Account and feature settings use private files named after the account
 * id.
 */
package ee.almemex.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AccountPrefsProviderImpl : AccountPrefsProvider {

    override fun getAppPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences {
        return context.getSharedPreferences(accountPrefsName(accountId), Context.MODE_PRIVATE)
    }

    override fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences {
        return context.getSharedPreferences(featurePrefsName(accountId), Context.MODE_PRIVATE)
    }

    /**
     * Account 3 maps to file acc_3 and its feature prefs to feats_3, so the two files never share
     * a name.
     */
    private fun accountPrefsName(accountId: Int) = "acc_$accountId"

    private fun featurePrefsName(accountId: Int) = "feats_$accountId"
}
