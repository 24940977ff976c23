/*
 * Base for clickable text spans drawn without an underline; subclasses supply onClick.
 */
package ee.almemex.ui.view

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class NoUnderlineClickableSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
