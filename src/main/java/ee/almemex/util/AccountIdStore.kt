/*
 * Declares how to check for and record account ids given as integers.
 */
package ee.almemex.util

interface AccountIdStore {
    fun hasAccount(accountId: Int): Boolean
    fun setAccount(accountId: Int)
}
