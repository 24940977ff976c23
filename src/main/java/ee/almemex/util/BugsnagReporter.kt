/*
 * Starts the Bugsnag client once and sends the app's error reports and breadcrumbs to it. init
 * must run before the other calls, because they use the static Bugsnag API directly. The isStarted
 * check makes repeated init calls do nothing. When an exception comes with a message, it is
 * wrapped so the message travels with the original exception as its cause.
 */
package ee.almemex.util

import android.content.Context
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.OnErrorCallback
import ee.almemex.tutorial.TutorialManager

object BugsnagReporter {
    @JvmStatic
    fun init(context: Context) {
        if (!isStarted) {
            val config = Configuration.load(context).apply {
                setAppVersion(DeviceUtils.getVersionCode(context).toString())
                // Limits the breadcrumb log attached to each report to 35 entries.
                setMaxBreadcrumbs(35)
                setUser(DeviceUtils.getDeviceIdentifier(context), null, null)
                addMetadata("App", "installer", DeviceUtils.getInstallerPackageName2(context) ?: "null")
            }
            Bugsnag.start(context, config)
            // For unhandled errors, the tutorial state is cleared before the report goes out. The
            // event's device id is overwritten with the same identifier used as the user id. The
            // callback returns initSession's result, which is always true, and that keeps the
            // event, since Bugsnag drops events whose callback returns false.
            Bugsnag.addOnError(OnErrorCallback { event ->
                if (event.isUnhandled) TutorialManager.clearState(context)
                event.device.id = DeviceUtils.getDeviceIdentifier(context)
                initSession(context)
            })
        }
    }

    // Bugsnag throws when it has not been started yet
    private val isStarted: Boolean
        get() = try {
            Bugsnag.getClient()
            true
        } catch (e: IllegalStateException) {
            false
        }

    private fun initSession(context: Context): Boolean {
        DeviceUtils.isUsbConnected(context)
        return true
    }

    @JvmStatic
    fun reportThrowable(throwable: Throwable) = Bugsnag.notify(throwable)

    @JvmStatic
    fun reportException(exception: Exception, message: String? = null) {
        Bugsnag.notify(if (message != null) {
            RuntimeException(message, exception)
        } else {
            exception
        })
    }

    @JvmStatic
    fun logException(exception: Exception) = logExceptionWithMessage(exception)

    @JvmStatic
    fun logExceptionWithMessage(exception: Exception, message: String? = null) = reportException(exception, message)

    fun ensure(condition: Boolean, message: String) {
        if (!condition) {
            logExceptionWithMessage(IllegalStateException(message))
        }
    }

    fun recordBreadcrumb(name: String, type: BreadcrumbType, metadata: Map<String, Any?> = HashMap()) {
        Bugsnag.leaveBreadcrumb(name, metadata, type)
    }
}
