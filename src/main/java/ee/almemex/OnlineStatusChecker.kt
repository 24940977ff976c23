/*
 * Tracks, in shared preferences, how long the device has gone without upload access. As time
 * passes, it escalates from daily countdown warnings, to a mercy period, to disabling measurement.
 * checkOnlineStatus reads the stored timestamps and flags and applies at most one step per call.
 * isMeasurementDisabled exposes the resulting flag, and resetOnlineState clears the state and
 * records the current time as last online.
 */
package ee.almemex

import android.content.Context
import ee.almemex.R
import ee.almemex.overlay.PopupHelper
import ee.almemex.util.daysBetween
import ee.almemex.util.startOfDay
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.SyncNetworkPolicy

/**
 * When preferencesId is null, the default preferences are used; otherwise the preferences with
 * that id are used.
 */
class OnlineStatusChecker(private val context: Context, preferencesId: Int? = null) {
    companion object {
        /**
         * Offsets are in days offline. Warnings start at day 21, and day 28 is the cutoff.
         */
        const val ONLINE_NOTIFICATION_START_OFFSET = 21
        const val ONLINE_NOTIFICATION_END_OFFSET = 28
    }

        private val preferences = if (preferencesId == null) PreferencesProvider.getPreferences(context)
            else PreferencesProvider.getPreferencesById(context, preferencesId)

        private fun disableMeasurement() = preferences.edit().putBoolean("measurement_disabled_last_online", true).apply()

        private fun showDaysRemainingWarning(daysRemaining: Int) {
            val warningMessage = context.getString(R.string.days_remaining_warning, daysRemaining)
            PopupHelper.createMessage(context, warningMessage, false).show()
            // Each warning stamps last_online_warning. checkOnlineStatus uses that stamp for both
            // its once-per-day check and its expiry check.
            preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
        }

        private fun showOfflineWarning() {
            PopupHelper.createMessage(context, R.string.offline_warning, false).show()
            preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
        }

        private fun showMercyTimeWarning() {
            val warningMessage = context.resources.getString(R.string.mercy_time_warning)
            PopupHelper.createMessage(context, warningMessage, false).show()
            preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
        }

        private fun startMercyTime() {
            // checkOnlineStatus only tests whether this key exists, not its stored time.
            preferences.edit().putLong("last_online_mercy_time", System.currentTimeMillis()).apply()
        }

        fun checkOnlineStatus() {
            // When upload is allowed, the method returns at once and writes nothing; last_online
            // changes only through resetOnlineState.
            if (SyncNetworkPolicy.isUploadAllowed(context)) return

            val now = System.currentTimeMillis()
            // With no stored value, lastOnline defaults to now, so both daysBetween arguments are
            // the same start-of-day value.
            val lastOnline = preferences.getLong("last_online", now)
            val lastWarning = preferences.getLong("last_online_warning", 0)
            val mercyTime = preferences.contains("last_online_mercy_time")
            // True once a full day (86,400,000 ms) has passed since the stored last warning time.
            // With no stored warning it reads 0, so it is true.
            val mercyTimeExpired = preferences.getLong("last_online_warning", 0).let { now - it  >= 86_400_000L }
            val onlineDisabled = preferences.getBoolean("measurement_disabled_last_online", false)

            val daysOffline = daysBetween(startOfDay(now),  startOfDay(lastOnline))
            val warnedToday = daysBetween(startOfDay(now),  startOfDay(lastWarning)) == 0
            val showMercyTime = mercyTime && !mercyTimeExpired

            // 21 <= N < 28 => X days till disable warning, once per day
            // N >= 28, no mercy time => start mercy, show mercy warning
            // N >= 28, mercy time => mercy warning
            // mercyTimeExpired, online still not enabled => disable
            when {
                // Notifications during last week
                daysOffline in ONLINE_NOTIFICATION_START_OFFSET .. ONLINE_NOTIFICATION_END_OFFSET-1
                        && !warnedToday -> {
                    // Worked example: on day 21 this shows 7 days remaining, and on day 27 it
                    // shows 1.
                    val daysRemaining = ONLINE_NOTIFICATION_END_OFFSET - daysOffline
                    showDaysRemainingWarning(daysRemaining)
                }

                // Time has run out, start mercy period
                daysOffline >= ONLINE_NOTIFICATION_END_OFFSET && !mercyTime -> {
                    // Only the first matching branch runs. Example: on day 28 this branch starts
                    // mercy time and stamps a warning. A call within 24 hours then matches
                    // nothing, since the user was warned today. After 24 hours, mercyTimeExpired
                    // is true, so the daily mercy branch is skipped and the disable branch below
                    // fires.
                    startMercyTime()
                    showMercyTimeWarning()
                }

                // Mercy time, warn every day
                daysOffline >= ONLINE_NOTIFICATION_END_OFFSET && showMercyTime
                    && !warnedToday -> showMercyTimeWarning()

                // Mercy time is over, disable measures
                daysOffline >= ONLINE_NOTIFICATION_END_OFFSET && mercyTimeExpired
                    && !onlineDisabled -> {
                    // The disable flag stays set until resetOnlineState removes it, and from then
                    // on the last branch repeats the offline warning once a day.
                    disableMeasurement()
                    showOfflineWarning()
                }

                // Measures disabled, show message daily
                daysOffline >= ONLINE_NOTIFICATION_END_OFFSET && onlineDisabled
                    && !warnedToday -> showOfflineWarning()
            }
        }

        fun isMeasurementDisabled() = preferences.getBoolean("measurement_disabled_last_online", false)

        /**
         * Removing the mercy key restarts the full 21 and 28 day sequence, counted from now.
         */
        fun resetOnlineState() = preferences.edit()
        .putLong("last_online", System.currentTimeMillis())
        .remove("measurement_disabled_last_online")
        .remove("last_online_mercy_time")
        .remove("last_online_warning")
        .apply()
    }
