/*
 * Supplies the supported locales to a spinner, with each row showing the locale's name string and
 * icon. The closed view and the dropdown rows inflate different layouts but share bindItem, and
 * both reuse convertView when the list passes one in. The locale list is read once at
 * construction, and item ids are simply positions.
 */
package ee.almemex.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ee.almemex.R.id as IdRes
import ee.almemex.R.layout as LayoutRes
import ee.almemex.locale.LocaleHelper
import ee.almemex.locale.SupportedLocale

class IconSpinnerAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items = LocaleHelper.getSupportedLocales()

    private fun bindItem(view: View, position: Int) {
        val item = getItem(position)
        // Both layouts must contain text and icon views, or the !! throws a NullPointerException.
        view.findViewById<TextView>(IdRes.text)!!.setText(item.nameResId)
        view.findViewById<ImageView>(IdRes.icon)!!.setImageResource(item.iconResId)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(LayoutRes.widget_dropdown_icon_item, parent, false)
        bindItem(view, position)
        return view
    }

    /**
     * Matches items against the current locale by equality and returns position 0 when nothing
     * matches.
     */
    fun selectedPosition(): Int {
        val currentLocale = LocaleHelper.getCurrentLocale(context)
        for (i in 0 until items.size) {
            if (getItem(i) == currentLocale) {
                return i
            }
        }

        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(LayoutRes.widget_spinner_item_icon, parent, false)
        bindItem(view, position)
        return view
    }

    override fun getItem(position: Int): SupportedLocale = items[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount() = items.size
    override fun hasStableIds() = false

}
