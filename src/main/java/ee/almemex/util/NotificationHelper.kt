/*
 * Posts and cancels notifications through NotificationManagerCompat, keyed by an integer id. On
 * Android O and later, showNotification first creates the notification channel so the channel id
 * given to the builder exists. It then builds one notification from its arguments and posts it
 * under the id, which cancelNotification later takes to remove it. The object forwards to the
 * top-level functions for callers that name the class.
 */
package ee.almemex.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Only reached behind the SDK check in showNotification, because NotificationChannel exists from
 * API 26; every channel made here hides its badge.
 */
@TargetApi(26)
private fun createChannel(context: Context, channelId: String, channelName: String, importance: Int) {
    val channel = NotificationChannel(channelId, channelName, importance)
    channel.setShowBadge(false)

    val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    // Runs on every show, so an existing channel id is expected; the platform then keeps that
    // channel's importance rather than the new value.
    notificationManager.createNotificationChannel(channel)
}

fun cancelNotification(context: Context, id: Int) {
    val notificationManager = NotificationManagerCompat.from(context)
    notificationManager.cancel(id)
}

fun showNotification(context: Context, channelId: String, channelName: String, id: Int, iconId: Int,
                     title: String, contentText: String, isOngoing: Boolean, importance: Int, visibility: Int,
                     groupKey: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createChannel(context, channelId, channelName, importance)
    }

    val builder = NotificationCompat.Builder(context, channelId)
    builder.setSmallIcon(iconId)
    builder.setContentTitle(title)
    builder.setContentText(contentText)
    builder.setVisibility(visibility)
    builder.setOngoing(isOngoing)
    // A null groupKey leaves the notification ungrouped.
    builder.setGroup(groupKey)

    val notification = builder.build()

    val notificationManager = NotificationManagerCompat.from(context)
    // Posting again with the same id replaces the earlier notification instead of adding a second.
    notificationManager.notify(id, notification)
}

/** The functions above for callers that name the class. */
object NotificationHelper {
    @JvmStatic
    fun cancelNotification(context: Context, id: Int) = ee.almemex.util.cancelNotification(context, id)

    @JvmStatic
    fun showNotification(context: Context, channelId: String, channelName: String, id: Int, iconId: Int,
                         title: String, contentText: String, isOngoing: Boolean, importance: Int, visibility: Int,
                         groupKey: String?) = ee.almemex.util.showNotification(context, channelId, channelName, id,
            iconId, title, contentText, isOngoing, importance, visibility, groupKey)
}
