/*
 * Implements LocationProvider directly on the platform LocationManager, with the class itself
 * registered as the LocationListener. The provider name is chosen once, at construction, and a
 * null name turns start() into a no-op and makes isAvailable() false. start() checks fine
 * permission, pushes a last-known fix if it is at most ten minutes old, then requests updates.
 * Cached and live fixes both pass through onLocationChanged, which records the fix and forwards it
 * to the current listener, if any.
 */
package ee.almemex.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import ee.almemex.util.DeviceUtils

/**
 * Location provider for devices without google api.
 *
 */
@SuppressLint("MissingPermission")
internal class LegacyLocationProvider(private val context: Context) :
    LocationListener, LocationProvider {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * With enabledOnly set to false a disabled provider can still be returned, which is why
     * isAvailable() checks enablement separately.
     */
    private val provider: String? = locationManager.getBestProvider(Criteria(), false)

    private var listener: LocationProvider.LocationUpdateCallback? = null

    private var lastLocation: Location? = null

    /**
     * Updates begin at construction when fine location permission is granted, before any listener
     * is set; fixes arriving then still update lastLocation.
     */
    init {
        start()
    }

    private fun deliverLastKnown() {
        provider?.let {
            val lastKnownLocation = locationManager.getLastKnownLocation(it)
            if (lastKnownLocation != null) {
                deliverIfFresh(lastKnownLocation)
            }
        }
    }

    // Only locations from the last ten minutes are delivered
    private fun deliverIfFresh(location: Location) {
        val locationTimeMillis = location.time
        // Same ten-minute window as the fused provider; negative ages from a timestamp ahead of
        // the clock are rejected.
        val minuteDiff = (System.currentTimeMillis() - locationTimeMillis) / 60000.0
        if (minuteDiff in 0.0..10.0) {
            onLocationChanged(location)
        }
    }

    fun setLastLocation(lastLocation: Location?) {
        this.lastLocation = lastLocation
    }

    /**
     * Serves both LocationManager callbacks and deliverIfFresh, so cached and live fixes are
     * handled identically.
     */
    override fun onLocationChanged(location: Location) {
        setLastLocation(location)
        listener?.onLocationChanged(location)
    }

    /**
     * Status and enable/disable events are ignored; availability is only re-evaluated when
     * isAvailable() is called.
     */
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun isAvailable(): Boolean {
        val providerEnabled = provider != null && locationManager.isProviderEnabled(provider!!)
        val permissionGranted = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        return providerEnabled && permissionGranted
    }

    override fun start() {
        // Without fine permission nothing is registered and no cached fix is delivered.
        if (!DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) return
        provider?.let {
            deliverLastKnown()
            // A 400 ms minimum interval with a 0 m minimum distance delivers fixes even when the
            // device is not moving; this overload dispatches on the calling thread's Looper.
            locationManager.requestLocationUpdates(it, 400L, 0F, this)
        }
    }

    override fun stop() {
        locationManager.removeUpdates(this)
    }

    override fun setListener(listener: LocationProvider.LocationUpdateCallback?) {
        this.listener = listener
    }

    override fun getLocation(): Location? = lastLocation
}
