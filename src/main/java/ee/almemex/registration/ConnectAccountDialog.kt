/*
 * Runs a registration form with name, email and company passphrase fields, shown either as a
 * dialog or as a view inside a parent layout. inflateView builds root and binds the fields.
 * onCreateDialog wraps root in a PopupHelper dialog, and onCreateView inflates the view itself
 * only when there is no dialog. Tapping finish runs collectForm, which validates every field and
 * sets its icon and error text, reports the form to the FormListener, and starts a LoginRequester
 * when the form is valid. RegistrationCallback then stores the profile or marks errors and sends
 * the outcome to the same listener, so setFormListeners must be called before a login result
 * arrives.
 */
package ee.almemex.registration

import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ee.almemex.R
import ee.almemex.dialogs.LoginRequester
import ee.almemex.inject.BaseInjector
import ee.almemex.overlay.PopupHelper as Dialogs
import ee.almemex.util.EmailValidator
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.ViewUtils

class ConnectAccountDialog : DialogFragment() {
    /**
     * The inflated content view. Every validator and the callback look up their layouts and icons
     * inside it, so inflateView must run before any of them.
     */
    private lateinit var root: ViewGroup

    private lateinit var edName: TextInputEditText
    private lateinit var edEmail: TextInputEditText
    private lateinit var edCompanyPassphrase: TextInputEditText
    private lateinit var iconCompanyPassphrase: ImageView
    private lateinit var finish: View

    /**
     * Receives submit, success and error events. The click handler skips it when it is null, but
     * RegistrationCallback dereferences it with !!.
     */
    private var formListeners: FormListener? = null
    /**
     * When this is non-null at inflation time, its text is written into the passphrase field.
     */
    private var companyPassphrase: String? = null
    /**
     * Read from the is_first_account argument. On a successful login it decides whether the
     * current profile is updated or a new one is inserted.
     */
    private var isFirstAccount: Boolean = false

    private fun collectForm(): RegistrationForm {
        // Trigger validation by removing focus from the text input field
        root.requestFocus()
        // Fields are validated in the order name, email, passphrase. Each call refreshes its own
        // icon and error text, so every field's error shows at once instead of stopping at the
        // first.
        return RegistrationForm(
            name = validateName(),
            email = validateEmail(),
            passphrase = validatePassphrase())
    }

    private fun validateEmail(): FieldState {
        val emailLayout = root.findViewById<TextInputLayout>(R.id.input_email)!!
        val emailIcon = root.findViewById<ImageView>(R.id.icon_email)!!

        val value = edEmail.text.toString().trim()
        // Email is optional. A blank value gets the green icon and no error, and yields BLANK. A
        // non-blank value that fails EmailValidator yields INVALID. For example, " a@b " trims to
        // "a@b", and EmailValidator alone then decides between VALID and INVALID.
        val blank = value == ""
        val valid = !blank && EmailValidator.isValid(value)

        if (!blank && !valid) {
            emailIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_email_red))
            emailLayout.error = resources.getString(R.string.form_error_invalid_email)
        } else {
            emailIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_email_green))
            emailLayout.error = null
        }

        return FieldState(
            value,
            when {
                // valid is checked first. Because valid implies non-blank, the three branches
                // never overlap.
                valid -> ValidationState.VALID
                blank -> ValidationState.BLANK
                else -> ValidationState.INVALID
            })
    }

    private fun validateName(): FieldState {
        val nameLayout = root.findViewById<TextInputLayout>(R.id.input_name)!!
        val nameIcon = root.findViewById<ImageView>(R.id.icon_name)!!

        val value = edName.text.toString().trim()
        // Name is required. Input made only of spaces trims to empty, counts as BLANK and shows
        // the required-field error.
        val filled = value.isNotEmpty()

        if (filled) {
            nameIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_user_green))
            nameLayout.error = null
        } else {
            nameIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_user_red))
            nameLayout.error = resources.getString(R.string.form_error_required)
        }

        return FieldState(
            value,
            if (filled) ValidationState.VALID else ValidationState.BLANK)
    }

    private fun validatePassphrase(): FieldState {
        val value = edCompanyPassphrase.text.toString().trim()
        // The passphrase follows the same rule as the name: trimmed empty is BLANK and marked
        // required. No format check is made here.
        val filled = value.isNotEmpty()

        val layout = root.findViewById<TextInputLayout>(R.id.input_company_passphrase)!!

        if (filled) {
            iconCompanyPassphrase.setImageDrawable(resources.getDrawable(R.drawable.ic_lock_green))
            layout.error = null
        } else {
            iconCompanyPassphrase.setImageDrawable(resources.getDrawable(R.drawable.ic_lock_red))
            layout.error = resources.getString(R.string.form_error_required)
        }

        return FieldState(
            value,
            if (filled) ValidationState.VALID else ValidationState.BLANK)
    }

    fun setFormListeners(formListeners: FormListener) {
        this.formListeners = formListeners
    }

    private fun submitRegistration(
            isFirstAccount: Boolean,
            companyPassphrase: String,
            name: String?,
            email: String?) {
        // The requester is not kept in a variable. Its outcome comes back only through
        // RegistrationCallback, which carries the isFirstAccount passed in here.
        LoginRequester(
            context,
            companyPassphrase,
            name,
            email,
            RegistrationCallback(isFirstAccount))
    }

    private fun inflateView(inflater: LayoutInflater, container: ViewGroup?) {
        root = inflater.inflate(R.layout.content_connect_account, container, false) as ViewGroup

        // getBoolean gives false when the key is absent, but a missing arguments bundle throws.
        // The fragment must therefore be created with arguments.
        isFirstAccount = arguments?.getBoolean("is_first_account")!!

        edName = root.findViewById(R.id.ed_user_name)!!
        edEmail = root.findViewById(R.id.ed_email)!!
        edCompanyPassphrase = root.findViewById(R.id.ed_passphrase)!!
        iconCompanyPassphrase = root.findViewById(R.id.image_passphrase)!!
        finish = root.findViewById(R.id.btn_finish)!!
        val storageModuleLogin = root.findViewById<TextView>(R.id.txt_explanation)!!
        ViewUtils.fixMeizuHints(edCompanyPassphrase)
        // Lets links inside the explanation text respond to taps.
        storageModuleLogin.movementMethod = LinkMovementMethod.getInstance()

        if (companyPassphrase != null) {
            edCompanyPassphrase.setText(companyPassphrase)
        }

        finish.setOnClickListener(FinishClickListener())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflate the content ourselves and wrap it in a dialog
        val inflater = LayoutInflater.from(context)
        // The container is null because the view is placed in the dialog, not in a parent layout.
        inflateView(inflater, null)

        return Dialogs.DialogBuilder(context, root).build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If we have a dialog, we don't need to inflate
        if (dialog == null)
        {
            inflateView(inflater, container)
            return root
        }
        // When a dialog exists, root already sits inside it, so the default path is taken instead
        // of inflating a second copy.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // If we have a dialog - we do the resize
        if (dialog != null) {
            // Width is the popup alert dimension plus 45dp. For example, if the dimension converts
            // to 600 px and 45dp to 90 px, the window is 690 px wide and its height wraps the
            // content. It is set in onResume, once the dialog window exists.
            val width = ViewUtils.dimenToPx(requireContext(), R.dimen.popup_alert_width) +
                    ViewUtils.dpToPx(requireContext(), 45f)

            val window = dialog?.window
            window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The update-or-insert choice reads the dialog's own isFirstAccount field. The listener calls
     * get the value this callback was built with, which is false when the finish button creates
     * it.
     */
    inner class RegistrationCallback(private val isFirstAccount: Boolean) : LoginRequester.LoginCallback {
        override fun onLoginResult(result: Int,
                                   passphrase: String?,
                                   name: String?,
                                   email: String?,
                                   companyPassphrase: String?,
                                   message: String?) {
            // 0 stores the profile; 3 and 2 report the message as an error, 3 also flags the passphrase
            if (result == 0) {
                val context = BaseInjector.component().context()
                val profiles = BaseInjector.component().profileRepository()
                val id: Int
                // For the first account the existing profile is updated instead of a new one being
                // added. In both cases the returned id becomes the current profile.
                if (this@ConnectAccountDialog.isFirstAccount) {
                    id = profiles.updateProfile(context, passphrase, name, email, companyPassphrase, false, null)
                } else {
                    id = profiles.insertProfile(context, passphrase, name, email, companyPassphrase, false)
                }
                profiles.setCurrentId(context, id)
                // Records in the default preferences that registration is finished. apply writes
                // in the background.
                PreferencesProvider.accessor
                    .getDefaultPreferences(context)
                    .edit()
                    .putBoolean("registration_completed", true)
                    .apply()

                formListeners!!.onSuccess(isFirstAccount)
            } else if (result == 3) {
                val compPassLayout = root.findViewById<TextInputLayout>(R.id.input_company_passphrase)!!
                iconCompanyPassphrase.setImageDrawable(resources.getDrawable(R.drawable.ic_lock_red))
                compPassLayout.error = resources.getString(R.string.client_auto_registration_passphrase_not_allowed)

                // message must be non-null for results 3 and 2. Any result other than 0, 2 and 3
                // does nothing.
                formListeners!!.onError(isFirstAccount, message!!)
            } else if (result == 2) {
                formListeners!!.onError(isFirstAccount, message!!)
            }
        }
    }

    inner class FinishClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val data = collectForm()

            // The form is reported on every tap, valid or not, before any request starts.
            if (formListeners != null) {
                formListeners!!.onSubmit(data)
            }

            // Email is sent only when it is valid, so a blank optional email goes as null. The
            // passphrase is dereferenced with !!, which relies on a valid form always carrying
            // one.
            if (data.isValid) {
                submitRegistration(
                    false,
                    data.passphrase.value!!,
                    data.name.value,
                    if (data.email.isValid) data.email.value else null)
            }
        }
    }
}
