/*
 * Shows a dialog that obtains one location, either from the supplied provider or typed by hand,
 * and reports exactly one result to the ResultListener. The dialog subscribes to the provider but
 * never starts it, so the caller must start it for GPS fixes to arrive. When the provider is
 * unavailable the GPS section is hidden and no listener is installed. The completed flag is shared
 * by OK, dismiss, cancel and incoming fixes: the first path to finish wins, and every later one
 * returns early.
 */
package ee.almemex.location

import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.util.Pair
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import ee.almemex.R
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper as Dialogs
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.ViewUtils

/**
 * Dialog for getting a location from user (manual or gps).
 *
 */
class LocationDialog(
    private val context: Context,
    private val gps: LocationProvider,
    private val onFinishedListener: ResultListener,
) {

    private val dialog: Dialog2
    private val sourceGroup: RadioGroup
    private val manualView: View
    private val latitudeInput: EditText
    private val longitudeInput: EditText

    /**
     * Latest GPS fix; non-null whenever locationReceived is true.
     */
    private var location: Location? = null
    /**
     * Time of show(), used to tell an immediate fix from a later one; 0 until show() is called.
     */
    private var shownAt: Long = 0

    private var locationReceived: Boolean = false
    private var completed = false

    init {
        val builder = Dialogs.DialogBuilder(context, R.layout.dialog_location).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(true)
            setTitle(R.string.title_location)
            setPositiveButton(R.string.ok, false, OkClickListener())
        }
        dialog = builder.build()
        sourceGroup = dialog.findViewById<View>(R.id.rg_location_source) as RadioGroup
        manualView = dialog.findViewById(R.id.rl_enter_manual_coordinates)
        latitudeInput = dialog.findViewById<View>(R.id.et_latitude) as EditText
        longitudeInput = dialog.findViewById<View>(R.id.et_longitude) as EditText

        val gpsAvailable = gps.isAvailable()
        if (!gpsAvailable) {
            val gpsView = dialog.findViewById<View>(R.id.rl_progress)
            gpsView.visibility = View.GONE
            val separator = dialog.findViewById<View>(R.id.v_separator)
            separator.visibility = View.GONE
        }
        // The initial check runs before the change listener is attached, so it does not toggle
        // manualView; its starting visibility comes from the layout.
        sourceGroup.check(R.id.rb_gps)

        val pref = PreferencesProvider.getPreferences(context)
        if (pref.contains("last_used_latitude")
            && pref.contains("last_used_longitude")
        ) {
            // Both keys were checked above, so the 0F defaults are never used; the values are
            // stored as floats and shown in float precision.
            latitudeInput.setText(pref.getFloat("last_used_latitude", 0F).toString())
            longitudeInput.setText(pref.getFloat("last_used_longitude", 0F).toString())
        }

        dialog.setOnDismissListener(DismissListener())
        sourceGroup.setOnCheckedChangeListener(RadioCheckedListener())

        if (gpsAvailable) {
            gps.setListener(LocationUpdateListener())
        }
    }

    /**
     * Detaching the listener first stops a late fix from acting on a dialog that is being torn
     * down; this does nothing once a result has been reported.
     */
    fun cancel() {
        if (completed) {
            return
        }
        gps.setListener(null)
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        finishWithoutLocation()
    }

    fun show() {
        dialog.show()
        shownAt = System.currentTimeMillis()
    }

    /**
     * Reports success=false with zero coordinates, so callers must read the flag rather than the
     * values.
     */
    private fun finishWithoutLocation() {
        dialog.dismiss()
        onFinishedListener.onResult(false, 0.0, 0.0)
        completed = true
    }

    private fun finishWithCoordinates(lat: Double, lng: Double) {
        dialog.dismiss()
        onFinishedListener.onResult(true, lat, lng)
        completed = true
    }

    /**
     * Returns null and sets an error on the first bad field only. For example, a latitude of "91"
     * fails the range check before the longitude is looked at, while a longitude of "-180" is
     * accepted because both bounds are inclusive.
     */
    private fun parseManualCoordinates(): Pair<Double, Double>? {
        if (latitudeInput.length() == 0 || latitudeInput.text.toString() == ".") {
            latitudeInput.error = context.getString(R.string.error_invalid_coordinates)
            return null
        }
        val latitude = latitudeInput.text.toString().toDoubleOrNull()
        if (latitude == null || latitude < -90 || latitude > 90) {
            latitudeInput.error = context.getString(R.string.error_invalid_coordinates)
            return null
        }
        if (longitudeInput.length() == 0 || longitudeInput.text.toString() == ".") {
            longitudeInput.error = context.getString(R.string.error_invalid_coordinates)
            return null
        }
        val longitude = longitudeInput.text.toString().toDoubleOrNull()
        if (longitude == null || longitude < -180 || longitude > 180) {
            longitudeInput.error = context.getString(R.string.error_invalid_coordinates)
            return null
        }

        return Pair(latitude, longitude)
    }

    interface ResultListener {
        fun onResult(success: Boolean, latitude: Double, longitude: Double)
    }

    inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialogInterface: DialogInterface) {
            // The dismiss posted by a finished dialog must not report a second, empty result.
            if (completed) {
                return
            }
            finishWithoutLocation()
        }
    }

    inner class OkClickListener : Dialogs.DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            if (completed) {
                return
            }
            // Once a fix has arrived it takes priority over anything typed in the manual fields.
            if (locationReceived) {
                finishWithCoordinates(location!!.latitude, location!!.longitude)
            } else if (sourceGroup.checkedRadioButtonId == R.id.rb_gps) {
                finishWithCoordinates(0.0, 0.0)
            } else {
                // On invalid input nothing finishes and completed stays false, so the user can
                // correct the field and press OK again.
                val location = parseManualCoordinates()
                if (location != null) {
                    finishWithCoordinates(location.first, location.second)
                    dialog.dismiss()
                }
            }
        }
    }

    inner class RadioCheckedListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(parent: RadioGroup, checkedId: Int) {
            // The -1 case comes from check(-1) in LocationUpdateListener clearing the selection
            // and leaves visibility unchanged; any other id throws.
            when (checkedId) {
                R.id.rb_gps -> {
                    manualView.visibility = View.GONE
                }
                R.id.rb_manual -> {
                    manualView.visibility = View.VISIBLE
                }
                -1 -> {}
                else -> throw IllegalArgumentException("Invalid id: $checkedId")
            }
        }
    }

    inner class LocationUpdateListener : LocationProvider.LocationUpdateCallback {
        override fun onLocationChanged(location: Location) {
            if (completed) {
                return
            }
            // A fix that arrives before show() is only stored here, and OK later finishes with it.
            locationReceived = true
            this@LocationDialog.location = location
            if (dialog.isShowing) {
                val timePassedSinceShown = System.currentTimeMillis() - shownAt
                // A fix arriving within a second of show() closes the dialog at once: with shownAt
                // 10 000 and a fix at 10 600, 600 < 1000 finishes with its coordinates. Later
                // fixes switch the dialog to the found view and wait for OK.
                if (timePassedSinceShown < 1000) {
                    finishWithCoordinates(location.latitude, location.longitude)
                    return
                }
                val locationString = "${location.latitude}; ${location.longitude}"
                // Clearing and then disabling the radios keeps the user from switching to manual
                // entry once a fix is shown.
                sourceGroup.check(-1)
                ViewUtils.setEnabledRecursive(false, sourceGroup)
                val progressView = dialog.findViewById<View>(R.id.rl_locating)
                progressView.visibility = View.INVISIBLE
                val foundView = dialog.findViewById<View>(R.id.rl_location_found)
                foundView.visibility = View.VISIBLE
                val foundText = dialog.findViewById<TextView>(R.id.text_location)
                foundText.text = locationString

                val inputMode = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides any keyboard left open by the manual coordinate fields.
                inputMode.hideSoftInputFromWindow(sourceGroup.windowToken, 0)
            }
        }
    }
}
