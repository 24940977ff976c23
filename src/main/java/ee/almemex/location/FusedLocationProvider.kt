/*
 * Wraps the Play Services fused location client behind LocationProvider. start() first asks for
 * the cached last fix, then subscribes to high-accuracy updates every second on the main looper.
 * The cached fix passes only if it is at most ten minutes old; each update batch contributes its
 * newest fix. Both routes end in deliverLocation, which stores the fix for getLocation() and
 * forwards it to whatever listener setListener installed. stop() unsubscribes the same callback
 * object that start() registered.
 */
package ee.almemex.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import ee.almemex.util.DeviceUtils

/**
 * Location provider for devices with google api services.
 *
 */
@SuppressLint("MissingPermission")
internal class FusedLocationProvider(private val context: Context) : LocationProvider {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    private var listener: LocationProvider.LocationUpdateCallback? = null
    private var location: Location? = null

    /**
     * Kept in a field so that stop() removes the exact instance passed to requestLocationUpdates;
     * a null result or an empty batch delivers nothing.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result?.locations?.let { locations ->
                locations.lastOrNull()?.let { foundLocation ->
                    deliverLocation(foundLocation)
                }
            }
        }
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    private fun fetchLastLocation() {
        // The task completes asynchronously; a null value means the client has no cached fix and
        // is ignored.
        fusedLocationClient.lastLocation.addOnSuccessListener { lastLocation: Location? ->
            if (lastLocation != null) {
                deliverIfFresh(lastLocation)
            }
        }
    }

    // Only locations from the last ten minutes are delivered
    private fun deliverIfFresh(location: Location) {
        val locationTimeMillis = location.time
        // Age in fractional minutes: a fix taken 90 000 ms ago gives 1.5 and is delivered, one 12
        // minutes old gives 12.0 and is dropped, and a timestamp ahead of the device clock gives a
        // negative age and is dropped too.
        val minuteDiff = (System.currentTimeMillis() - locationTimeMillis) / 60000.0
        if (minuteDiff in 0.0..10.0) {
            deliverLocation(location)
        }
    }

    /**
     * The fix is stored before the listener runs, so getLocation() already returns it inside the
     * callback.
     */
    private fun deliverLocation(location: Location) {
        setLocation(location)
        listener?.onLocationChanged(location)
    }

    /**
     * Requires both the GPS provider to be switched on and fine location permission; Play Services
     * itself is not checked here.
     */
    override fun isAvailable(): Boolean {
        val providerEnabled =
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )
        val permissionGranted = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        return providerEnabled && permissionGranted
    }

    override fun start() {
        fetchLastLocation()

        val request = LocationRequest.create()?.apply {
            setInterval(1000)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }
        // Passing the main looper makes every callback, and so every listener call, run on the UI
        // thread.
        fusedLocationClient.requestLocationUpdates(request!!, callback, Looper.getMainLooper())
    }

    override fun stop() {
        fusedLocationClient.removeLocationUpdates(callback)
    }

    override fun setListener(listener: LocationProvider.LocationUpdateCallback?) {
        this.listener = listener
    }

    override fun getLocation(): Location? = location
}
