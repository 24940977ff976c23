/*
 * Shows text in a popup from PopupHelper, dropped down from an anchor view and shifted by
 * fractions of the anchor's size. The other functions resolve string resources, default to a
 * horizontal shift of half the width with no vertical shift, or attach the tooltip to a view's
 * click listener.
 */
@file:JvmName("TooltipKt")

package ee.almemex.overlay

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import kotlin.math.roundToInt

fun showTooltipAtFraction(context: Context, anchor: View, xFraction: Double, yFraction: Double, text: String) {
    // Fractions scale the anchor's pixel size, so a width of 200 with 0.5 gives an offset of 100.
    val offsetX = (anchor.width * xFraction).roundToInt()
    val offsetY = (anchor.height * yFraction).roundToInt()
    PopupHelper.createPopup(context, text).showAsDropDown(anchor, offsetX, offsetY)
}

fun showTooltipRes(context: Context, anchor: View, @StringRes stringId: Int) {
    showTooltip(context, anchor, context.getString(stringId))
}

fun showTooltip(context: Context, anchor: View, text: String) {
    showTooltipAtFraction(context, anchor, 0.5, 0.0, text)
}

fun setTooltipResOnClick(context: Context, view: View, @StringRes stringId: Int) {
    setTooltipOnClick(context, view, context.getString(stringId))
}

fun setTooltipOnClick(context: Context, view: View, text: String) {
    // The text is captured when the listener is set, so later changes to the source string are not
    // picked up.
    view.setOnClickListener {
        showTooltip(context, view, text)
    }
}
