/*
 * Shows and cancels the upload progress notification through NotificationHelper. Both functions
 * pass the same value, 0, to the helper, and the shown notification goes to the "Uploads" channel.
 */
package ee.almemex.api.upload

import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.Context
import android.os.Build
import ee.almemex.R
import ee.almemex.util.NotificationHelper

object UploadNotifier {

    fun cancelUploadNotification(context: Context) {
        NotificationHelper.cancelNotification(context, 0)
    }

    /**
     * Shows notification when we upload pictures to server.
     */
    fun showUploadProgress(context: Context, appName: String, imageCount: Int) {
        // A count of 1 or less, including 0, uses the singular text; a count of 3 formats the
        // plural text with 3.
        val message = if (imageCount > 1) {
            context.getString(R.string.uploading_n_measurements, imageCount)
        } else {
            context.getString(R.string.uploading_1_measurement)
        }
        // IMPORTANCE_LOW is passed only on API 24 and later; older versions get 0.
        val importance = if (Build.VERSION.SDK_INT >= 24) IMPORTANCE_LOW else 0
        val channelName = context.getString(R.string.notification_channel_uploads_name)
        NotificationHelper.showNotification(
            context,
            "Uploads",
            channelName,
            0,
            R.drawable.ic_stat_sync,
            appName,
            message,
            true,
            importance,
            -1,
            "progress"
        )
    }
}
