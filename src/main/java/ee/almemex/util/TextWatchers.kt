/*
 * Runs a callback after each text change in an EditText, with a class-named entry point for
 * callers.
 */
package ee.almemex.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Each call adds another watcher and none are removed, so calling twice runs both callbacks.
 */
fun EditText.setOnTextChangedListener(runnable: Runnable) {
    this.addTextChangedListener(object : TextWatcher {
        // Fires after the Editable is updated, so the runnable sees the new text.
        override fun afterTextChanged(p0: Editable?) {
            runnable.run()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            //do nothing
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            //do nothing
        }

    })
}

/** For callers that name the class: TextWatchers.onTextChanged(editText) { ... }. */
object TextWatchers {
    @JvmStatic
    fun onTextChanged(editText: EditText, action: () -> kotlin.Unit) = editText.setOnTextChangedListener(Runnable(action))
}
