package ee.almemex.util

import android.content.Context

/**
 * A class that contains a list of device identifiers that have to be blocked off from our analytics
 */
object DeviceIdBlocklist {

    private val blockedIds = arrayOf(
            "d042f2d2c",
            "b78e53cff",
            "c1b96872a",
            "fd7299431",
            "3d5416ba2",
            "cfc15a6b3",
            "419214302",
            "f6435a2c3",
            "f2eacecd5",
            "28a735881",
            "9779e6168",
            "8766c0c77",
            "95862a871",
            "7c3b809bc"
    )

    /**
     * Matches the whole identifier exactly, case included, against the 14 entries.
     */
    fun isBlockedDevice(context: Context): Boolean {
        val deviceId = DeviceUtils.getDeviceIdentifier(context)
        return blockedIds.contains(deviceId)
    }
}
