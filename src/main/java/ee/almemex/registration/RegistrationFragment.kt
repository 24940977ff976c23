/*
 * Shows a registration form with name, email and passphrase inputs, either as a dialog or as an
 * embedded view, and sends the entered values to LoginRequester. inflateAndBindViews fills the
 * lateinit views from onCreateDialog, or from onCreateView when there is no dialog, so it must run
 * before any validation or callback touches them. The continue button validates all three fields,
 * reports the result through FormListeners.onSubmit, and starts registration only if the form is
 * valid. fillPassphrase skips the form and starts a first-account registration directly.
 * RegistrationCallback turns result codes into a stored profile or listener calls, and it needs
 * setFormListeners to have been called first.
 */
package ee.almemex.registration

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ee.almemex.R
import ee.almemex.dialogs.LoginRequester
import ee.almemex.inject.BaseInjector
import ee.almemex.overlay.PopupHelper as Dialogs
import ee.almemex.util.DeviceUtils
import ee.almemex.util.EmailValidator
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.ViewUtils
import java.util.Locale

class RegistrationFragment : DialogFragment() {
    private lateinit var edCompanyPassphrase: EditText
    private lateinit var finish: View
    /**
     * Null until setFormListeners runs, so span taps and submit reports are dropped, but
     * RegistrationCallback requires it to be set.
     */
    private var formListeners: FormListeners? = null
    private lateinit var textCreateNewAccount: TextView
    private lateinit var edName: EditText
    private lateinit var root: ViewGroup
    /**
     * Read from the is_first_account argument, and it chooses between updating and inserting the
     * profile after a successful login.
     */
    private var isFirstAccount = false
    private lateinit var edEmail: EditText
    private lateinit var textNoCode: TextView

    private fun validateEmail(focus: Boolean): FieldState {
        val emailTrimmed = edEmail.text.toString().trim()
        val blank = emailTrimmed == ""
        val valid = !blank && EmailValidator.isValid(emailTrimmed)

        // Shows an error only for non-blank text that fails EmailValidator, so an empty email
        // field stays unmarked because email is optional.
        edEmail.error = if (!blank && !valid) resources.getString(R.string.error_invalid_email) else null
        if (focus && !valid && !blank) edEmail.requestFocus()

        return FieldState(
            emailTrimmed,
            when {
                // VALID is checked first, and because VALID already means non-blank, the two
                // branches never overlap.
                valid -> ValidationState.VALID
                blank -> ValidationState.BLANK
                else -> ValidationState.INVALID
            }
        )
    }

    /**
     * Name has no INVALID outcome, so "   " trims to empty and becomes BLANK with a required
     * error.
     */
    private fun validateName(focus: Boolean): FieldState {
        val name = edName.text.toString().trim()
        val valid = name.isNotEmpty()

        edName.error = if (!valid) resources.getString(R.string.error_field_required) else null
        if (focus && !valid) edName.requestFocus()

        return FieldState(name, if (valid) ValidationState.VALID else ValidationState.BLANK)
    }

    /**
     * Passphrase follows the same rule as name: it is either VALID, or BLANK with a required
     * error.
     */
    private fun validatePassphrase(focus: Boolean): FieldState {
        val passphrase = edCompanyPassphrase.text.toString().trim()
        val valid = passphrase.isNotEmpty()

        edCompanyPassphrase.error = if (!valid) resources.getString(R.string.error_field_required) else null
        if (focus && !valid) edCompanyPassphrase.requestFocus()

        return FieldState(passphrase, if (valid) ValidationState.VALID else ValidationState.BLANK)
    }

    /**
     * The RegistrationCallback carries firstAccount back to the listeners, while the profile
     * choice in the callback uses the isFirstAccount field instead.
     */
    private fun startRegistration(firstAccount: Boolean, passphrase: String, name: String?, email: String?) {
        LoginRequester(context, passphrase, name, email, RegistrationCallback(firstAccount))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private fun inflateAndBindViews(inflater: LayoutInflater, container: ViewGroup?) {
        root = inflater.inflate(R.layout.dialog_registration, container, false) as ViewGroup
        // Requires an arguments bundle, and each findViewById uses !!, so the layout must contain
        // every listed ID.
        isFirstAccount = arguments!!.getBoolean("is_first_account")
        edName = root.findViewById(R.id.ed_user_name)!!
        edEmail = root.findViewById(R.id.ed_email)!!
        edCompanyPassphrase = root.findViewById(R.id.ed_passphrase)!!
        textCreateNewAccount = root.findViewById(R.id.text_create_new_account)!!
        textNoCode = root.findViewById(R.id.text_no_code)!!
        finish = root.findViewById(R.id.btn_continue)!!
        // LinkMovementMethod is needed for the ClickableSpan below to receive taps.
        textCreateNewAccount.movementMethod = LinkMovementMethod.getInstance()
        val createAccountString = getString(R.string.create_new_account).uppercase(Locale.getDefault())
        val spanned = SpannableString(createAccountString).also {
            // Both spans cover the whole string, so all of the text is clickable and shown in the
            // link color.
            it.setSpan(CreateAccountSpan(), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.setSpan(
                ForegroundColorSpan(textCreateNewAccount.resources.getColor(R.color.link_color)), 0,
                it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        textCreateNewAccount.text = spanned
        textNoCode.movementMethod = LinkMovementMethod.getInstance()
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Hint strings are set on the three inputs only on phones in landscape.
        if (DeviceUtils.isPhone(context) && isLandscape) {
            edName.setHint(R.string.hint_name)
            edEmail.setHint(R.string.hint_email)
            edCompanyPassphrase.setHint(R.string.hint_passphrase)
        }
        finish.setOnClickListener(FinishClickListener())
    }

    private fun collectFormData(): FormData {
        // Moving focus to root first clears focus from the inputs before the validators request it
        // again.
        root.requestFocus()
        // Each failing validator requests focus, so the last one called wins. If passphrase and
        // name are both empty, focus ends on name.
        val passphrase = validatePassphrase(true)
        val email = validateEmail(true)
        val name = validateName(true)

        return FormData(name, email, passphrase)
    }

    fun setFormListeners(formListeners: FormListeners) {
        this.formListeners = formListeners
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        inflateAndBindViews(LayoutInflater.from(context), null)
        // The container is null here because the dialog builder hosts root itself.
        return Dialogs.DialogBuilder(context, root).build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When not shown as a dialog, the form is inflated here instead of in onCreateDialog
        return if (dialog == null) {
            inflateAndBindViews(inflater, container)
            root
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }


    override fun onResume() {
        super.onResume()
        if (dialog != null) {
            // Adds 45dp to the dialog_width dimension. For example, 300px plus 45dp at density 2
            // (90px) gives a width of 390px, and the height wraps the content.
            val width = ViewUtils.dimenToPx(requireContext(), R.dimen.dialog_width) + ViewUtils.dpToPx(requireContext(), 45f)
            dialog!!.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * May be called before the views exist. In that case the text is not set, but registration
     * still starts as a first account with no name or email.
     */
    fun fillPassphrase(passphrase: String) {
        if (::edCompanyPassphrase.isInitialized) {
            edCompanyPassphrase.setText(passphrase)
        }
        startRegistration(true, passphrase, null, null)
    }

    private inner class CreateAccountSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            // Does nothing when no listener is set.
            formListeners?.onCreateAccountRequested()
        }
    }

    inner class RegistrationCallback(private val firstAccount: Boolean) : LoginRequester.LoginCallback {
        override fun onLoginResult(
            resultCode: Int,
            name: String?,
            passphrase: String?,
            email: String?,
            accountKey: String?,
            errorMessage: String?
        ) {
            // Only codes 0, 2 and 3 are handled, and any other result code is ignored.
            when (resultCode) {
                0 -> {
                    val appComponent = BaseInjector.component()
                    val appContext = appComponent.context()
                    val nodeRepoComp = BaseInjector.component()
                    val repository = nodeRepoComp.profileRepository()
                    // The returned id, whether from an update or an insert, becomes the current
                    // profile below.
                    val id = if (isFirstAccount)
                        repository.updateProfile(appContext, name, passphrase, email, accountKey, false, null)
                    else repository.insertProfile(appContext, name, passphrase, email, accountKey, false)

                    repository.setCurrentId(appContext, id)
                    // Persists the registration_completed flag, and apply writes it
                    // asynchronously.
                    PreferencesProvider.accessor
                        .getDefaultPreferences(appContext)
                        .edit()
                        .putBoolean("registration_completed", true)
                        .apply()

                    formListeners!!.onRegistrationComplete(firstAccount)
                }
                // Code 2 forwards errorMessage as the listener's passphrase argument, so
                // errorMessage must be non-null here.
                2 -> formListeners!!.onNeedsVerification(
                    firstAccount,
                    errorMessage!!
                )
                3 -> {
                    // Code 3 needs the views to be bound, because it marks the passphrase input
                    // before notifying the listener.
                    edCompanyPassphrase.error = resources.getString(R.string.error_wrong_passphrase)
                    edCompanyPassphrase.requestFocus()

                    formListeners!!.onNeedsVerification(firstAccount, errorMessage!!)
                }
            }
        }
    }

    /**
     * This is the form type that collectFormData builds and FinishClickListener checks: an empty
     * email is allowed, but an invalid one blocks registration.
     */
    data class FormData(val name: FieldState, val email: FieldState, val passphrase: FieldState) {
        fun isValid() = name.isValid && email.validation != ValidationState.INVALID && passphrase.isValid
    }

    interface FormListeners {
        fun onSubmit(formData: FormData)
        fun onRegistrationComplete(wasFirstAccount: Boolean)
        fun onNeedsVerification(wasFirstAccount: Boolean, passphrase: String)
        fun onCreateAccountRequested()
    }

    private inner class FinishClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val formData = collectFormData()
            // onSubmit receives every attempt, including invalid ones, before registration is
            // considered.
            formListeners?.onSubmit(formData)
            if (formData.isValid()) startRegistration(
                false,
                formData.passphrase.value!!,
                formData.name.value,
                if (formData.email.isValid) formData.email.value else null
            )
        }
    }
}
