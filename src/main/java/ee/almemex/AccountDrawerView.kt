/*
 * Defines the contract for the account drawer: how callers control it and feed it account data,
 * plus the listener callbacks it sends back. Account callbacks carry account numbers.
 */
package ee.almemex

import ee.almemex.base.HasRootView
import ee.almemex.models.Record

interface AccountDrawerView : HasRootView {
    fun lockDrawer()
    fun closeDrawerIfOpen(): Boolean
    fun showAccounts(accounts: List<Record>, selectedPosition: Int)
    fun openDrawer()
    fun setAccountName(name: String)
    fun setAccountEmail(email: String)
    fun closeDrawer()
    fun setListener(listener: AccountDrawerListener)

    interface AccountDrawerListener {
        fun onAddAccountClick()
        fun onAccountClick(accountNumber: Int)
        fun onAccountDelete(accountNumber: Int)
    }
}
