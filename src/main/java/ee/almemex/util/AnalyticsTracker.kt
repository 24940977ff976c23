/*
 * Sends app events to Firebase Analytics as named events with Bundle parameters. Each public log
 * method builds a Bundle and passes it to logEvent, which drops the event when the device id is on
 * DeviceIdBlocklist. The Context is taken from the injector when the object is first used. The
 * user id and app version are set then, and again after a successful sign-up or connect.
 */
package ee.almemex.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import ee.almemex.inject.Injector

/**
 * A singleton that exposes functions for logging events in Firebase Analytics
 */
@SuppressLint("StaticFieldLeak")
object AnalyticsTracker {

    /**
     * This initializer runs on first access to the object, so the Injector component must be ready
     * by then. The Context is held for the life of the process.
     */
    private val context: Context = Injector.component().context()
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Runs after both fields are set, because property initializers and init blocks execute in
     * declaration order.
     */
    init {
        setUserProperties()
    }

    fun logConnectError(automatic: Boolean, message: String) {
        // with returns the lambda's last expression, so this yields the filled Bundle.
        val params = with(Bundle()) {
            putBoolean("success", false)
            putString("error_message", message)
            putBoolean("automatic_action", automatic)
            this
        }
        // logConnectSuccess sends the same connect_account event, and only the success flag tells
        // the two apart.
        logEvent("connect_account", params)
    }

    fun logConnectScreenView(automatic: Boolean) {
        val params = with(Bundle()) {
            putString("screen_name", "connect_account")
            putBoolean("automatic_action", automatic)
            this
        }
        // Several screens send screen_view2, and the screen_name param tells them apart.
        logEvent("screen_view2", params)
    }

    fun logConnectSuccess(automatic: Boolean) {
        val params = with(Bundle()) {
            putBoolean("success", true)
            putBoolean("automatic_action", automatic )
            this
        }
        logEvent("connect_account", params)

        // Set user properties
        setUserProperties()
    }

    fun logDitchToolUse() {
        val params = with(Bundle()) {
            putString("tool", "ditch")
            putBoolean("success", true)
            this
        }
        logEvent("use_tool", params)
    }

    fun logDitchDialogView() {
        val params = with(Bundle()) {
            putString("screen_name", "ditch_dialog")
            this
        }
        logEvent("screen_view2", params)
    }

    fun logFormFieldEdit(formName: String) {
        val params = with(Bundle()) {
            putString("form_name", formName)
            this
        }
        logEvent("first_form_field_edit", params)
    }

    /**
     * Each map entry becomes its own string param, so a key such as form_name or success
     * overwrites that param. A null or empty map adds nothing.
     */
    fun logFormSubmitError(formName: String, errors: Map<String, String>? = null) {
        val params = with(Bundle()) {
            putString("form_name", formName)
            putBoolean("success", false)
            errors?.forEach { (key, value) -> putString(key, value) }
            this
        }
        logEvent("form_submit", params)
    }

    fun logFormSubmitSuccess(formName: String) {
        val params = with(Bundle()) {
            putString("form_name", formName)
            putBoolean("success", true)
            this
        }
        logEvent("form_submit", params)
    }

    fun logPanoInit(
            totalMemory: Long,
            canvasSize: Long,
            imageSize: Int,
            linuxVersion: String?,
            is64Bit: Boolean
    ) {
        val params = with(Bundle()) {
            putLong("total_memory", totalMemory)
            putLong("canvas_size", canvasSize)
            putInt("image_size", imageSize)
            // A null linuxVersion is still put, as a null value under linux_version.
            putString("linux_version", linuxVersion)
            putBoolean("is_64_bit", is64Bit)
            this
        }
        logEvent("init_pano", params)
    }

    /**
     * The three ref_not_edited methods send the same params and differ only in event name: cancel,
     * continue or screen_view2.
     */
    fun logRefNotEditedCancel(dialogOpenCount: Int) {
        val params = with(Bundle()) {
            putString("screen_name", "ref_not_edited")
            putInt("dialog_open_count", dialogOpenCount)
            this
        }
        logEvent("cancel", params)
    }

    fun logRefNotEditedContinue(dialogOpenCount: Int) {
        val params = with(Bundle()) {
            putString("screen_name", "ref_not_edited")
            putInt("dialog_open_count", dialogOpenCount)
            this
        }
        logEvent("continue", params)
    }

    fun logRefNotEditedView(dialogOpenCount: Int) {
        val params = with(Bundle()) {
            putString("screen_name", "ref_not_edited")
            putInt("dialog_open_count", dialogOpenCount)
            this
        }
        logEvent("screen_view2", params)
    }

    fun logReadMore(dialogOpenCount: Int) {
        val params = with(Bundle()) {
            putString("subject", "ref")
            putInt("dialog_open_count", dialogOpenCount)
            this
        }
        logEvent("read_more", params)
    }

    fun logSignUpError(error: String) {
        val params = with(Bundle()) {
            putBoolean("success", false)
            putString("error_message", error)
            this
        }
        logEvent("sign_up", params)
    }

    fun logSignUpSuccess() {
        val params = with(Bundle()) {
            putBoolean("success", true)
            this
        }
        logEvent("sign_up", params)

        // Set user properties
        setUserProperties()
    }

    /**
     * All tutorial events carry tutorial_type, and the skip and step-complete events also carry
     * the step label.
     */
    fun logTutorialComplete(tutorialType: String) {
        val params = with(Bundle()) {
            putString("tutorial_type", tutorialType)
            this
        }
        logEvent("tutorial_complete", params)
    }

    fun logTutorialSkip(tutorialType: String, stepLabel: String) {
        val params = with(Bundle()) {
            putString("tutorial_type", tutorialType)
            putString("tutorial_step", stepLabel)
            this
        }
        logEvent("tutorial_skip", params)
    }

    fun logTutorialBegin(tutorialType: String) {
        val params = with(Bundle()) {
            putString("tutorial_type", tutorialType)
            this
        }
        logEvent("tutorial_begin", params)
    }

    fun logTutorialStepComplete(tutorialType: String, stepLabel: String) {
        val params = with(Bundle()) {
            putString("tutorial_type", tutorialType)
            putString("tutorial_step", stepLabel)
            this
        }
        logEvent("tutorial_step_complete", params)
    }

    private fun logEvent(eventName: String, params: Bundle) {
        // Checked on every call, so a blocked device sends no events. setUserProperties is not
        // gated by this check.
        if (isTrackingAllowed()) {
            firebaseAnalytics.logEvent(eventName, params)
        }
    }

    private fun isTrackingAllowed(): Boolean {
        return !DeviceIdBlocklist.isBlockedDevice(context)
    }

    /**
     * The user id is the device identifier, not an account id, and app_version is the version code
     * as text.
     */
    private fun setUserProperties() {
        firebaseAnalytics.setUserId(DeviceUtils.getDeviceIdentifier(context))
        firebaseAnalytics.setUserProperty("app_version", DeviceUtils.getVersionCode(context).toString())
    }
}
