/*
 * Shows a message popup with the build year and the app version code, both formatted into
 * build_info; the year comes from a fixed millisecond timestamp read through Calendar in the
 * device's default time zone.
 */
package ee.almemex.dialogs

import android.content.Context
import ee.almemex.R.string as StringIds
import ee.almemex.overlay.PopupHelper
import ee.almemex.util.DeviceUtils
import java.util.Calendar

object AboutDialog {
    @JvmStatic
    fun show(context: Context) {
        val calendar: Calendar = Calendar.getInstance()
        // Fixed build timestamp in milliseconds
        calendar.setTimeInMillis(1622891703640L)
        val builtyear: Int = calendar.get(Calendar.YEAR)
        val version: Int = DeviceUtils.getVersionCode(context)
        val message: String = context.getString(StringIds.build_info, builtyear, version)
        val dialog = PopupHelper.createMessage(context, message, true)
        dialog.show()
    }
}
