/*
 * Decides whether an account still needs its auto hints. hasAccount is true only once the
 * new-account flag is set and only until setAccount appends that id to the stored list. Appending
 * does not remove duplicates.
 */
package ee.almemex.util

import ee.almemex.inject.Injector

class HintPreferences : AccountIdStore {
    private val context = Injector.component().context()
    private val accountPrefs = PreferencesProvider.getPreferences(context)

    override fun hasAccount(accountId: Int): Boolean =
            accountPrefs.getBoolean("registered_as_new_account", false) && !accountPrefs.getIntList("shown_auto_hints_mpa").contains(accountId)

    override fun setAccount(accountId: Int) {
        accountPrefs.edit().apply {
            putIntList("shown_auto_hints_mpa", accountPrefs.getIntList("shown_auto_hints_mpa") + accountId)
            apply()
        }
    }
}
