/*
 * Records named Bugsnag breadcrumbs for app events by passing a fixed name, a breadcrumb type and
 * optional string metadata to BugsnagReporter.recordBreadcrumb. The calls use four types: PROCESS
 * for detection start and finish, USER for user actions, STATE for activity steps, and MANUAL for
 * measurement objects. The MANUAL calls put the caller's parameter string under the "measurement"
 * key. Nothing is stored here, and each call goes straight to Bugsnag without checking whether
 * BugsnagReporter.init has run.
 */
package ee.almemex.util

import android.app.Activity
import com.bugsnag.android.BreadcrumbType

object AnalyticsEvents {
    fun trackDetectionFinished() {
        BugsnagReporter.recordBreadcrumb("Detection finished", BreadcrumbType.PROCESS)
    }

    fun trackDetectionStarted() {
        BugsnagReporter.recordBreadcrumb("Detection started", BreadcrumbType.PROCESS)
    }

    fun trackEditExisting() {
        BugsnagReporter.recordBreadcrumb("Edit existing", BreadcrumbType.USER)
    }

    /**
     * The activity is recorded as its localClassName, the class name relative to the app package.
     * The numeric step is turned into a string, so it shares the "Activity step" name and keys
     * with trackActivityStepText.
     */
    fun trackActivityStep(activity: Activity, step: Int) {
        BugsnagReporter.recordBreadcrumb("Activity step", BreadcrumbType.STATE, mapOf(
                "activity" to activity.localClassName,
                "step" to step.toString()
        ))
    }

    fun trackActivityStepText(activity: Activity, step: String) {
        BugsnagReporter.recordBreadcrumb("Activity step", BreadcrumbType.STATE, mapOf(
                "activity" to activity.localClassName,
                "step" to step
        ))
    }

    fun trackMeasureAgain() {
        BugsnagReporter.recordBreadcrumb("Measure again new", BreadcrumbType.USER)
    }

    fun trackSaveMeasurement(measurementParams: String) {
        BugsnagReporter.recordBreadcrumb("Save measurement object", BreadcrumbType.MANUAL,
                mapOf("measurement" to measurementParams))
    }

    fun trackNarrowDetectionFinished() {
        BugsnagReporter.recordBreadcrumb("Narrow detection finished", BreadcrumbType.PROCESS)
    }

    fun trackNarrowDetectionStarted() {
        BugsnagReporter.recordBreadcrumb("Narrow detection started", BreadcrumbType.PROCESS)
    }

    /**
     * Unlike the save and upload calls, this one also records the activity's localClassName next
     * to the measurement string.
     */
    fun trackNewMeasurement(activity: Activity, measurementParams: String) {
        BugsnagReporter.recordBreadcrumb("New measurement object", BreadcrumbType.MANUAL,
                mapOf(
                        "activity" to activity.localClassName,
                        "measurement" to measurementParams
                ))
    }

    fun trackQrDetectionFinished() {
        BugsnagReporter.recordBreadcrumb("QR detection finished", BreadcrumbType.PROCESS)
    }

    fun trackQrDetectionStarted() {
        BugsnagReporter.recordBreadcrumb("QR detection started", BreadcrumbType.PROCESS)
    }

    fun trackUploadMeasurement(measurementParams: String) {
        BugsnagReporter.recordBreadcrumb("Upload measurement object", BreadcrumbType.MANUAL,
                mapOf("measurement" to measurementParams))
    }
}
