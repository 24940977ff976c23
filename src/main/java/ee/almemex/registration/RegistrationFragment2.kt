/*
 * Runs a two-step registration flow inside one fragment. It adds two page fragments to the same
 * container and shows one while hiding the other. A valid submit on the first page stores its form
 * data and moves to the second page. A valid submit on the second page starts a RegisterTask with
 * fields from both pages, and its callback saves the profile, sets preference flags and notifies
 * the registration listener. The step and both pages' data are saved to the instance state bundle
 * and restored from it. attachPages must run before either show method, since both dereference the
 * two page fields.
 */
package ee.almemex.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import ee.almemex.R.layout as LayoutRes
import ee.almemex.dialogs.RegisterTask
import ee.almemex.inject.BaseInjector
import ee.almemex.models.Category
import ee.almemex.util.PreferencesProvider

class RegistrationFragment2 : Fragment() {

    /**
     * Inflated container whose id is the parent view for both page fragments; it must be set
     * before attachPages runs.
     */
    private lateinit var rootLayout: FrameLayout

    private var firstPage: RegistrationFragment3? = null
    private var secondPage: RegistrationFragment4? = null

    /**
     * Takes only the values 1 or 2; restoreState throws for any other saved value.
     */
    private var currentStep: Int = 1
    private var stepListener: StepListener? = null
    private var registrationListener: RegistrationListener? = null

    /**
     * Kept from the first page's valid submit until the second page submits, where it is
     * dereferenced with !!.
     */
    private var page1Data: RegistrationFragment3.FormData? = null
    private var page2Data: RegistrationFragment4.FormData? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        rootLayout = inflater.inflate(LayoutRes.fragment_registration, container, false) as FrameLayout

        attachPages()

        // A fresh start shows page 1. After recreation the saved step is shown instead.
        if (savedInstanceState == null) {
            showFirstPage()
        } else {
            restoreState(savedInstanceState)
        }

        return rootLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in restoreState.
        outState.putInt("current_step", currentStep)
        outState.putSerializable("page_1_data", page1Data)
        outState.putSerializable("page_2_data", page2Data)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setStepListener(listener: StepListener) {
        this.stepListener = listener
    }

    fun setRegistrationListener(listener: RegistrationListener) {
        this.registrationListener = listener
    }

    /**
     * Returns true only on step 2, after switching back to step 1. On step 1 it returns false so
     * the caller handles back itself.
     */
    fun onBackPressed(): Boolean {
        var backHandled = false

        if (currentStep == 2) {
            showFirstPage()
            backHandled = true
        }

        return backHandled
    }

    private fun attachPages() {
        val fragmentManager = requireActivity().supportFragmentManager

        // Looks up the tag first so a page already in the fragment manager after recreation is
        // reused rather than added twice. The listener is attached in both cases so callbacks
        // reach this instance.
        if (firstPage == null) {
            firstPage = fragmentManager.findFragmentByTag("page1") as RegistrationFragment3?
            if (firstPage == null) {
                firstPage = RegistrationFragment3()
                val transaction = fragmentManager.beginTransaction()
                transaction.add(rootLayout.id, firstPage!!, "page1")
                transaction.commit()
            }

            firstPage!!.setListener(FirstPageListener())
        }

        if (secondPage == null) {
            secondPage = fragmentManager.findFragmentByTag("page2") as RegistrationFragment4?
            if (secondPage == null) {
                secondPage = RegistrationFragment4()
                val transaction = fragmentManager.beginTransaction()
                transaction.add(rootLayout.id, secondPage!!, "page2")
                transaction.commit()
            }

            secondPage!!.setListener(SecondPageListener())
        }
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // A bundle without this key yields 0, which falls into the else branch and throws.
        when (savedInstanceState.getInt("current_step")) {
            1 -> showFirstPage()
            2 -> showSecondPage()
            else -> throw IllegalStateException("Invalid current step")
        }

        page1Data = savedInstanceState.getSerializable("page_1_data") as RegistrationFragment3.FormData?
        page2Data = savedInstanceState.getSerializable("page_2_data") as RegistrationFragment4.FormData?
    }

    /**
     * Shows and hides in one transaction so exactly one page is visible. currentStep is updated
     * right after commit.
     */
    private fun showFirstPage() {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.show(firstPage!!)
        transaction.hide(secondPage!!)
        transaction.commit()

        currentStep = 1
    }

    private fun showSecondPage() {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.show(secondPage!!)
        transaction.hide(firstPage!!)
        transaction.commit()

        currentStep = 2
    }

    /**
     * Company, phone and promotion code come from page 2, and user name, email and password come
     * from page 1. The country goes only to the callback.
     */
    private fun submitRegistration(page1: RegistrationFragment3.FormData, page2: RegistrationFragment4.FormData) {
        val registerTask = RegisterTask(context, page2.companyName.value,
                page1.userName.value, page2.phone.value, page1.email.value,
                page1.password.value, page2.promotionCode.value, SubmitCallback(page2.country))

        registerTask.execute()
    }

    private inner class FirstPageListener : RegistrationFragment3.RegistrationListener {

        override fun onFirstEdit() {
            stepListener?.onBack(1)
        }

        override fun onSubmit(formData: RegistrationFragment3.FormData) {
            // An invalid form leaves the flow on step 1 and reports onError(1). A valid one
            // advances and reports onComplete(1).
            if (formData.isValid) {

                page1Data = formData

                showSecondPage()
                stepListener?.onComplete(1)
            } else {
                stepListener?.onError(1)
            }
        }

        /**
         * A click on the terms link is reported to the registration listener as a cancel.
         */
        override fun onTermsClicked() {
            registrationListener?.onCancel()
        }
    }

    private inner class SecondPageListener : RegistrationFragment4.FormListener {

        override fun onFirstEdit() {
            stepListener?.onBack(2)
        }

        override fun onSubmit(formData: RegistrationFragment4.FormData) {
            if (formData.isValid) {
                page2Data = formData

                // After recreation, page1Data is the value read back from the bundle in
                // restoreState.
                submitRegistration(page1Data!!, page2Data!!)
                stepListener?.onComplete(2)
            } else {
                stepListener?.onError(2)
            }
        }
    }

    /**
     * Each method receives the step number, 1 or 2, that the event came from.
     */
    interface StepListener {
        fun onComplete(step: Int)
        fun onError(step: Int)
        fun onBack(step: Int)
    }

    interface RegistrationListener {
        fun onRegistered()
        fun onCancel()
        fun onError(message: String)
    }

    /**
     * Carries the country chosen on page 2, because the task result does not include it.
     */
    inner class SubmitCallback : RegisterTask.RegisterCallback {

        private val country: Category

        constructor(country: Category) {
            this.country = country
        }

        override fun onRegisterResult(success: Boolean, serverUrl: String?,
                                      userName: String?, password: String?,
                                      email: String?, errorMessage: String?) {
            if (success) {
                val injector = BaseInjector.component()
                val context = injector.context()
                val profileRepository = injector.profileRepository()

                // The returned profile id becomes the current profile. Its description is stored
                // as the country.
                val profileId = profileRepository.updateProfile(context, serverUrl, userName,
                        password, email, true, country.description)
                profileRepository.setCurrentId(context, profileId)

                // The completion flag goes to the default preferences and the trial flag to the
                // provider's own preferences.
                PreferencesProvider.getDefaultPreferences(context).edit()
                        .putBoolean("registration_completed", true).apply()
                PreferencesProvider.getPreferences(context).edit()
                        .putBoolean("registered_trial", true).apply()

                registrationListener?.onRegistered()
            } else {
                // On failure, the task's error message is forwarded and asserted non-null with !!.
                registrationListener?.onError(errorMessage!!)
            }
        }
    }
}
