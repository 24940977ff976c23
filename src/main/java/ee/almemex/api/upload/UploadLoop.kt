package ee.almemex.api.upload

import android.content.Context
import ee.almemex.sync.ExecutorHolder
import ee.almemex.util.BugsnagReporter
import java.util.concurrent.ExecutionException

/**
 * Uploads measurements one after another from a background thread.
 *
 * The uploader is notified about newly unsynced measurements via [setPendingIds]
 * and kicks off the loop with [startUploading] (a no-op while already running).
 * After each batch the queue is re-checked so measurements added in between are
 * uploaded within the same loop. Measurements whose upload failed are retried, and
 * the loop gives up after [maxFailures] failed uploads in a row.
 */
internal class UploadLoop(
    private val context: Context,
    private val onUploadingFinished: () -> Unit
) {

    /**
     * This counts failures in a row, not in total. One successful upload resets the count to 0.
     */
    private val maxFailures = 3

    private var uploading = false
    private val failedIds = mutableListOf<Int>()
    /**
     * null means nothing new. setPendingIds replaces the list rather than appending to it, so only
     * the last list set before the loop takes it is uploaded.
     */
    private var pendingIds: List<Int>? = null

    /**
     * Sets the measurements to upload next.
     */
    fun setPendingIds(measurementIds: List<Int>) {
        synchronized(this) {
            pendingIds = measurementIds
        }
    }

    /**
     * If not running yet, starts the loop in BG thread
     */
    fun startUploading() {
        synchronized(this) {
            if (uploading) {
                return
            }
            uploading = true
        }
        object : Thread("TmbtrUploadLoop") {
            override fun run() {
                uploadPending()
            }
        }.start()
    }

    /**
     * Takes the given measurements to upload, or else the ones that failed in this loop.
     * Clears "pending" so new ones can be set again.
     */
    private fun takePendingIds(): List<Int>? {
        var ids: List<Int>?
        synchronized(this) {
            ids = pendingIds
            pendingIds = null
        }
        // failedIds is not cleared when the loop ends. A later run retries those ids once no new
        // ids are pending.
        if (ids == null && failedIds.isNotEmpty()) {
            // No new measurements - retry failed ones
            ids = failedIds.toList()
            failedIds.clear()
        }
        return ids
    }

    /**
     * Runs a MeasurementUploadTask for the taken measurements one by one until none are left,
     * uploading is no longer allowed or [maxFailures] uploads in a row have failed.
     * Each upload is waited for before the next one starts.
     * @see {@link MeasurementUploadTask}
     * @see {@link ExecutorHolder}
     */
    private fun uploadPending() {
        var failures = 0
        outerLoop@ while (true) {
            // The loop ends when neither new ids nor failed ids remain.
            val ids = takePendingIds() ?: break
            for (measurementId in ids) {

                // Stop when uploading is no longer allowed
                if (!isUploadAllowed(context)) {
                    // The rest of this batch is dropped without being added to failedIds. Those
                    // ids are uploaded only if they are set again.
                    break@outerLoop
                }

                if (uploadOne(measurementId)) {
                    failures = 0
                } else {
                    failures++
                    failedIds.add(measurementId)
                }

                // The count carries across batches. Two failures at the end of one batch plus one
                // at the start of the next stop the loop.
                if (failures >= maxFailures) {
                    // Too many failures in a row. Give up this round.
                    break@outerLoop
                }
            }
        }
        val restart = synchronized(this) {
            uploading = false
            // Ids set after the last take start a new loop, unless this round was given up.
            pendingIds != null && failures < maxFailures && isUploadAllowed(context)
        }
        if (restart) {
            startUploading()
            return
        }
        // Runs on the loop thread, not the caller's thread.
        onUploadingFinished()
    }

    private fun uploadOne(measurementId: Int): Boolean {
        val task = MeasurementUploadTask(context, measurementId)
        val future = ExecutorHolder.getUploadExecutor().submit(task)
        try {
            // Blocks until the task finishes. An interrupt or a thrown exception counts as a
            // failed upload.
            return future.get()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            BugsnagReporter.logExceptionWithMessage(e)
        }
        return false
    }
}
