/*
 * Builds a navigation drawer that lists accounts, with a header showing the current account's name
 * and email and a footer button for adding an account. Row taps, row long-presses (through a popup
 * menu) and footer taps become calls on the AccountDrawerListener given to setListener; until one
 * is set, these events do nothing. Callers push data in through showAccounts, setAccountName and
 * setAccountEmail, and drive the DrawerLayout with the lock, open and close methods.
 */
package ee.almemex

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.PopupMenu
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import ee.almemex.AccountDrawerView.AccountDrawerListener
import ee.almemex.accountdrawer.AccountDrawerBinding
import ee.almemex.base.BaseRootView
import ee.almemex.models.Record

class AccountDrawer(inflater: LayoutInflater, parent: ViewGroup?)
    : BaseRootView(), AccountDrawerView {
    private val binding = AccountDrawerBinding.inflate(inflater, parent, false)
    private val context: Context
    /**
     * Public to read, but it can only be assigned through setListener.
     */
    var listener: AccountDrawerListener? = null
        private set
    private val accountNameView: TextView
    private val emailView: TextView
    private val addAccountButton: View
    private val adapter = AccountListAdapter(inflater)

    init {
        rootView = binding.drawerLayout
        // Must come after rootView is assigned, because the context is taken from it.
        context = rootView.context
        val header = inflater.inflate(R.layout.widget_accounts_list_header, binding.accountList, false)
        val footer = inflater.inflate(R.layout.widget_accounts_list_footer, binding.accountList, false)
        // Header and footer are added as non-selectable, so tapping them never reaches the item
        // click listeners. They are also added before the adapter is set, which older ListView
        // versions require.
        binding.accountList.addHeaderView(header, null, false)
        binding.accountList.addFooterView(footer, null, false)
        accountNameView = header.findViewById<TextView>(R.id.text_account_name)!!
        emailView = header.findViewById<TextView>(R.id.text_email)!!
        addAccountButton = footer.findViewById<View>(R.id.layout_add_account_button)!!
        binding.accountList.adapter = adapter
        // The id here is the adapter's item id, which is the account number, so the listener
        // receives account numbers and not row positions.
        binding.accountList.setOnItemClickListener { _, _, _, id ->
            listener?.onAccountClick(id.toInt())
        }
        binding.accountList.setOnItemLongClickListener { _, view, _, id ->
            showAccountPopupMenu(view, id.toInt())
            // Returning true consumes the long-press, so no ordinary click fires after the menu
            // opens.
            return@setOnItemLongClickListener true
        }
        addAccountButton.setOnClickListener { listener?.onAddAccountClick() }
    }

    private fun showAccountPopupMenu(view: View, accountNumber: Int) {
        PopupMenu(context, view).also {
            it.setOnMenuItemClickListener {
                when (it.itemId) {
                    // Only the delete item is handled and returns true; any other menu id returns
                    // false and is left unconsumed.
                    R.id.action_delete -> listener?.onAccountDelete(accountNumber)
                    else -> return@setOnMenuItemClickListener false
                }
                return@setOnMenuItemClickListener true
            }
            it.inflate(R.menu.main_menu_account_long_press)
            it.show()
        }
    }

    /**
     * Locking it closed stops user swipes from opening the drawer until openDrawer or closeDrawer
     * unlocks it again.
     */
    override fun lockDrawer() = binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

    /**
     * Checks only the left drawer and returns whether it was open and has now been closed.
     */
    override fun closeDrawerIfOpen() = if (binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            closeDrawer()
            true
        } else {
            false
        }

    override fun openDrawer() {
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        binding.drawerLayout.openDrawer(Gravity.LEFT)
    }

    override fun closeDrawer() {
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // closeDrawers closes every drawer in the layout, not just the left one.
        binding.drawerLayout.closeDrawers()
    }

    override fun setListener(listener: AccountDrawerListener) { this.listener = listener }

    override fun showAccounts(accounts: List<Record>, selectedPosition: Int) =
            adapter.setAccounts(accounts, selectedPosition)
    override fun setAccountName(name: String) { accountNameView.text = name }
    override fun setAccountEmail(email: String) { emailView.text = email }

    private class AccountListAdapter(private val inflater: LayoutInflater): BaseAdapter() {
        private var accounts : List<Record> = listOf()
        private var selectedPosition = 0

        override fun getItem(position: Int) = accounts[position]
        /**
         * Item ids are account numbers and hasStableIds is true, so each account is expected to
         * have a distinct number.
         */
        override fun getItemId(position: Int) = getItem(position).number.toLong()
        override fun hasStableIds() = true
        override fun getCount() = accounts.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled. Because the typeface is set to bold or normal on every bind, a
            // reused row never keeps the previous row's bold.
            val view = convertView ?: inflater.inflate(R.layout.widget_accounts_list_item, parent, false)
            val account = getItem(position)
            view.findViewById<TextView>(R.id.text_account_name)!!.run {
                // Falls back to the account number when the company name is null.
                text = account.companyName ?: account.number.toString()
                // The comparison is against the account number, not the row index: a
                // selectedPosition of 3 bolds the account numbered 3, wherever it appears in the
                // list.
                setTypeface(null,
                        if (account.number == selectedPosition) Typeface.BOLD
                        else Typeface.NORMAL)
            }
            return view
        }

        fun setAccounts(accounts: List<Record>, selectedPosition: Int) {
            // Keeps the caller's list reference. notifyDataSetChanged then makes the ListView
            // rebind its visible rows.
            this.accounts = accounts
            this.selectedPosition = selectedPosition
            notifyDataSetChanged()
        }
    }
}
