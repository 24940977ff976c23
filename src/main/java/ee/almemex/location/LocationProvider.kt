/*
 * Common contract for the fused and legacy sources: availability, starting and stopping updates, a
 * single nullable listener and the last stored fix.
 */
package ee.almemex.location

import android.location.Location

interface LocationProvider {

    fun isAvailable(): Boolean

    fun start()

    fun stop()

    fun setListener(listener: LocationUpdateCallback?)

    fun getLocation(): Location?

    interface LocationUpdateCallback {

        fun onLocationChanged(location: Location)

    }
}
