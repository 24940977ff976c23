/*
 * Selects the first adapter position whose item id, cut to Int, equals id; leaves the selection
 * unchanged when none match.
 */
package ee.almemex.ui.view

import android.widget.Spinner

fun Spinner.setSelectionId(id: Int) {
    for (i in 0 until adapter.count) {
        if (id == adapter.getItemId(i).toInt()) {
            setSelection(i)
            return
        }
    }
}
