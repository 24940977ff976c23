/*
 * Runs measurement uploads as queued background work. start enqueues work only when the network
 * policy allows it. onHandleWork registers the observer, pushes the current pending ids to
 * UploadLoop and starts it; after that, each database change gives the loop a fresh id list and
 * updates the progress notification. When the loop reports that it has finished, the service marks
 * itself as stopping, unregisters the observer, clears the notification and stops.
 */
package ee.almemex.api.upload

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import ee.almemex.R
import ee.almemex.util.SyncNetworkPolicy

class UploadService : JobIntentService() {
    private val service: UploadService = this
    private var stopping = false
    private val measurementObserver: MeasurementObserver =
        MeasurementObserver(::onMeasurementsUpdated)
    private val uploadProgress: UploadLoop =
        UploadLoop(this, ::onUploadingFinished)

    private fun onMeasurementsUpdated(ids: List<Int>) {
        // Updates are ignored once the service is stopping or stopped, so a late change
        // notification cannot bring the progress notification back.
        if (isUploadAllowed(service) && !isStopped && !stopping) {
            if (ids.isEmpty()) {
                UploadNotifier.cancelUploadNotification(service)
            } else {
                uploadProgress.setPendingIds(ids)
                val name = getString(R.string.app_name)
                UploadNotifier.showUploadProgress(service, name, ids.size)
            }
        }
    }

    private fun onUploadingFinished() {
        stopping = true
        measurementObserver.unregister(service)
        UploadNotifier.cancelUploadNotification(service)
        stopSelf()
    }

    override fun onHandleWork(intent: Intent) {
        measurementObserver.register(service)
        stopping = false
        onMeasurementsUpdated(measurementObserver.pendingIds)
        uploadProgress.startUploading()
    }

    companion object {

        fun start(context: Context) {
            if (SyncNetworkPolicy.canUpload(context)) {
                JobIntentService.enqueueWork(
                    context,
                    UploadService::class.java,
                    1, Intent()
                )
            }
        }
    }
}
