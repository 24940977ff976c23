/*
 * Contract for a named row that adds its own view to a LinearLayout.
 */
package ee.almemex.pilefields

import android.widget.LinearLayout

interface FieldItem {
    val fieldName: String

    fun render(parent: LinearLayout)
}
