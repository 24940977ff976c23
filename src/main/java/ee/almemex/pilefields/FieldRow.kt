/*
 * Renders one label/value pair: inflates the entry layout unattached, shows the name with a colon
 * ("Length" becomes "Length:") and the value unchanged, then adds the view to the parent.
 */
package ee.almemex.pilefields

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import ee.almemex.R

class FieldRow(override val fieldName: String, val value: String) : FieldItem {

    override fun render(parent: LinearLayout) {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_pile_view_field_entry, parent, false)
        val labelView = view.requireViewById<TextView>(R.id.text_label)
        val valueView = view.requireViewById<TextView>(R.id.text_value)

        labelView.text = "$fieldName:"
        valueView.text = value
        parent.addView(view)
    }
}
