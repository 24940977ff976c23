/*
 * Watches measurementUri through the content resolver; on each change notification it reloads
 * every measurement id from MeasurementStore and passes the list to the callback. Notifications
 * arrive on the main thread, and register and unregister must be called in pairs by the owner.
 */
package ee.almemex.api.upload

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import ee.almemex.db.MeasurementStore
import ee.almemex.db.MyContentProvider
import ee.almemex.inject.Injector

internal class MeasurementObserver(private val callback: (List<Int>) -> Unit) : ContentObserver(Handler(Looper.getMainLooper())) {
    private val repository: MeasurementStore = Injector.component().measurementStore()

    /**
     * Each read runs a fresh query.
     */
    val pendingIds: List<Int>
        get() = repository.getMeasurementIds()

    fun register(context: Context) {
        context.contentResolver.registerContentObserver(MyContentProvider.measurementUri, false, this)
    }

    fun unregister(context: Context) {
        context.contentResolver.unregisterContentObserver(this)
    }

    override fun onChange(selfChange: Boolean) {
        callback(pendingIds)
    }
}
