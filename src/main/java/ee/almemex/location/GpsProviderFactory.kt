/*
 * Picks the LocationProvider implementation at runtime: when Play Services reports SUCCESS for
 * this context the fused provider is returned, and otherwise the LocationManager-based one. Any
 * other result code, such as missing or outdated services, is logged with its readable reason
 * before falling back.
 */
package ee.almemex.location

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ee.almemex.util.AppLog

internal object GpsProviderFactory {

    fun create(context: Context): LocationProvider {
        return if (isGoogleApiAvailable(context)) {
            AppLog.logDebug("Using fused gps")
            FusedLocationProvider(context)
        } else {
            AppLog.logDebug("Using legacy gps")
            LegacyLocationProvider(context)
        }
    }

    private fun isGoogleApiAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            AppLog.logDebug("Google api not available: ${googleApiAvailability.getErrorString(resultCode)}")
        }
        return resultCode == ConnectionResult.SUCCESS
    }
}
