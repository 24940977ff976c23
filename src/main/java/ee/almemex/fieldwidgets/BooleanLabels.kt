package ee.almemex.fieldwidgets

import android.content.Context
import ee.almemex.R

/**
 * Get label for `false`.
 */
fun falseLabel(context: Context): String =
    context.getString(R.string.no)

/**
 * Get label for `true`.
 */
fun trueLabel(context: Context): String =
    context.getString(R.string.yes)
