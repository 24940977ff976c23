/*
 * A registration form screen that collects a user name, email and password, offers a language
 * spinner and a clickable link, and reports to a RegistrationListener set through setListener.
 * onCreateView finds the views, validates each field when it loses focus, and reports the first
 * text change once. A submit click validates all three fields and hands the results to the
 * listener as FormData. Two flags, password popup shown and fields edited, are written to the
 * saved-state bundle and read back in onCreate. They survive the activity recreation that a
 * language change triggers.
 */
package ee.almemex.registration

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import ee.almemex.R.color as ColorRes
import ee.almemex.R.id as IdRes
import ee.almemex.R.layout as LayoutRes
import ee.almemex.R.string as StringIds
import ee.almemex.locale.LocaleHelper
import ee.almemex.overlay.PopupHelper
import ee.almemex.util.DeviceUtils
import ee.almemex.util.EmailValidator
import ee.almemex.util.IconSpinnerAdapter
import ee.almemex.util.TextWatchers
import ee.almemex.util.ViewUtils

import java.io.Serializable

internal class RegistrationFragment3 : Fragment() {

    /**
     * Callbacks are only delivered while a listener is set; each call site uses a safe call, so a
     * missing listener silently drops the event.
     */
    interface RegistrationListener {
        fun onTermsClicked()
        fun onSubmit(formData: FormData)
        fun onFirstEdit()
    }

    /**
     * Each FieldState pairs the entered text with its validation result; Java serialization of
     * this class also needs FieldState to be Serializable.
     */
    data class FormData(
        val userName: FieldState,
        val email: FieldState,
        val password: FieldState
    ) : Serializable {
        /**
         * Computed once at construction from the three states, so it is a snapshot and is never
         * recomputed.
         */
        val isValid: Boolean = userName.isValid && email.isValid && password.isValid
    }

    private var listener: RegistrationListener? = null
    /**
     * Once true, focusing the password field no longer opens the requirements popup.
     */
    private var passwordInfoShown: Boolean = false
    /**
     * Guards onFirstEdit so it fires at most once, even across recreation, because the flag is
     * saved and restored.
     */
    private var hasUserEditedFields = false

    private lateinit var root: ViewGroup

    private lateinit var localeSpinner: Spinner
    private lateinit var textAlreadyAMember: TextView

    private lateinit var edUserName: EditText
    private lateinit var edEmail: EditText
    private lateinit var edPassword: EditText

    private lateinit var localeAdapter: IconSpinnerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The bundle is non-null only when the fragment is being recreated, so a fresh screen
        // starts with both flags false.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutInflater = LayoutInflater.from(context)
        root = layoutInflater.inflate(LayoutRes.flow_registration_3, container, false) as ViewGroup

        // The non-null assertions throw at inflation time if the layout lacks any of these ids.
        localeSpinner = root.findViewById(IdRes.spinner_language)!!
        edUserName = root.findViewById(IdRes.ed_name)!!
        edEmail = root.findViewById(IdRes.ed_email)!!
        edPassword = root.findViewById(IdRes.ed_password)!!
        textAlreadyAMember = root.findViewById(IdRes.text_already_have_an_account)!!
        val textAgreeToTerms = root.findViewById<TextView>(IdRes.text_agree_to_terms)!!
        val submitButton =
            root.findViewById<Button>(IdRes.button_submit)!!

        setupLocaleSpinner()
        setupAlreadyMemberText()
        textAgreeToTerms.movementMethod = LinkMovementMethod.getInstance()

        val isLandscapePhone = DeviceUtils.isPhone(context) &&
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Hints are set only for phones in landscape; otherwise the hints come from the layout.
        if (isLandscapePhone) {
            edUserName.setHint(StringIds.hint_user_name)
            edEmail.setHint(StringIds.hint_email)
            edPassword.setHint(StringIds.hint_password)
        }

        // Focus-loss validation passes false, so it shows errors but never moves focus away from
        // the field the user went to.
        edUserName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validateUserName(false)
            }
        }
        edEmail.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validateEmail(false)
            }
        }
        edPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validatePassword(false)
            } else if (!passwordInfoShown) {
                showPasswordPopup()
            }
        }

        // A change in any of the three fields counts; notifyFirstEdit itself ensures the callback
        // runs only once.
        TextWatchers.onTextChanged(edUserName) { notifyFirstEdit() }
        TextWatchers.onTextChanged(edEmail) { notifyFirstEdit() }
        TextWatchers.onTextChanged(edPassword) { notifyFirstEdit() }

        submitButton.setOnClickListener(SubmitClickListener())

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(HAVE_SHOWN_PASSWORD_INFO, passwordInfoShown)
        outState.putBoolean(HAS_USER_EDITED_FIELDS, hasUserEditedFields)
        super.onSaveInstanceState(outState)
    }

    fun setListener(listener: RegistrationListener) {
        this.listener = listener
    }

    private fun restoreState(bundle: Bundle) {
        passwordInfoShown = bundle.getBoolean(HAVE_SHOWN_PASSWORD_INFO)
        hasUserEditedFields = bundle.getBoolean(HAS_USER_EDITED_FIELDS)
    }

    private fun notifyFirstEdit() {
        if (!hasUserEditedFields) {
            // The listener is called before the flag is set, so if no listener is set yet the flag
            // still flips and the event is not retried.
            listener?.onFirstEdit()
            hasUserEditedFields = true
        }
    }

    private fun setupAlreadyMemberText() {
        val stringBuilder = SpannableStringBuilder()
        // The trailing space keeps the link apart from the prefix, so spanStart is the prefix
        // length plus one and both spans cover only the link text.
        stringBuilder.append(getString(StringIds.already_a_member) + " ")
        val spanStart = stringBuilder.length
        val spanText = getString(StringIds.already_a_member_link)
        stringBuilder.append(spanText)
        val clickableSpan = TermsClickableSpan()
        stringBuilder.setSpan(clickableSpan, spanStart, stringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val color = ForegroundColorSpan(resources.getColor(ColorRes.link_text))
        stringBuilder.setSpan(color, spanStart, stringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textAlreadyAMember.text = stringBuilder
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        textAlreadyAMember.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupLocaleSpinner() {
        localeAdapter = IconSpinnerAdapter(requireContext())

        localeSpinner.adapter = localeAdapter

        // The selection is applied before the listener is attached, but the spinner may still
        // report it later; the locale check in onItemSelected keeps that report from doing
        // anything.
        localeSpinner.setSelection(localeAdapter.selectedPosition())
        localeSpinner.onItemSelectedListener = LocaleSelectionListener()
    }

    private inner class LocaleSelectionListener : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item = localeAdapter.getItem(position)

            // Recreation only happens on a real change; after recreate the spinner reports the
            // now-current locale, which compares equal, so the activity does not recreate in a
            // loop.
            if (item != LocaleHelper.getCurrentLocale(requireContext())) {
                LocaleHelper.setLocale(requireContext(), item)
                requireActivity().recreate()
            }
        }
    }

    private fun showPasswordPopup() {
        val dialog =
            PopupHelper.createPopup(
                context,
                getString(
                    StringIds.password_requirements
                )
            )
        // The x offset equal to the field's width places the popup next to the field's right edge
        // rather than under its start.
        dialog.showAsDropDown(edPassword, edPassword.width, 0)
        passwordInfoShown = true
    }

    private fun validateUserName(isSubmitted: Boolean): FieldState {
        val input: String = edUserName.text.toString().trim()

        val isEmpty = input.isEmpty()
        // Rejects any digit or any of the listed symbols and allows everything else, so
        // "Anna-Maria" passes while "Anna1" and "Anna_M" fail.
        val matchesPattern = Regex("^[^0-9`!@#\$%^&*+_=]+$").matches(input)
        val isValid = !isEmpty && matchesPattern

        if (isValid) {
            edUserName.setError(null)
        } else if (isEmpty) {
            edUserName.setError(resources.getString(StringIds.error_field_required))
        } else {
            edUserName.setError(
                getString(
                    StringIds.error_invalid_user_name
                )
            )
        }

        // Focus moves only on submit; on focus loss the user keeps the field they moved to.
        if (isSubmitted && !isValid) {
            edUserName.requestFocus()
        }

        return FieldState(
            input,
            when {
                isValid -> ValidationState.VALID
                isEmpty -> ValidationState.BLANK
                else -> ValidationState.INVALID
            }
        )
    }

    private fun validatePassword(isSubmitted: Boolean): FieldState {
        val input: String = edPassword.text.toString()

        // The input is not trimmed, so spaces count toward the ten characters and as the
        // non-alphanumeric character; for example "Abcdefgh1!" passes, while "Abcdefgh1" fails for
        // lacking a symbol.
        val isEmpty = input.isEmpty()
        // At least 10 characters with a digit, a lowercase, an uppercase and a non-alphanumeric character
        val isValid = !isEmpty &&
                Regex("^(?=.{10,})(?=.*\\d)(?=.*[[:lower:]])(?=.*[[:upper:]])(?=.*[[:^alnum:]])")
                    .containsMatchIn(input)

        // Unlike the other fields, a blank password shows the requirements text rather than a
        // field-required message.
        edPassword.setError(if (isValid) null else resources.getString(StringIds.password_requirements))

        if (!isValid) {
            // The error text already lists the requirements, so the flag is set to stop the popup
            // from also opening on the next focus.
            passwordInfoShown = true
            if (isSubmitted) {
                edPassword.requestFocus()
            }
        }

        return FieldState(
            input,
            when {
                isValid -> ValidationState.VALID
                isEmpty -> ValidationState.BLANK
                else -> ValidationState.INVALID
            }
        )
    }

    private fun validateEmail(isSubmitted: Boolean): FieldState {
        val input: String = edEmail.text.toString().trim()

        val isEmpty: Boolean = input.isEmpty()
        // EmailValidator is consulted only for non-empty input, so blank input is always reported
        // as BLANK.
        val isValid: Boolean = !isEmpty && EmailValidator.isValid(input)

        edEmail.setError(
            when {
                isValid -> null
                isEmpty -> resources.getString(StringIds.error_field_required)
                else -> resources.getString(StringIds.error_invalid_email)
            }
        )

        if (isSubmitted && !isValid) {
            edEmail.requestFocus()
        }

        return FieldState(
            input,
            when {
                isValid -> ValidationState.VALID
                isEmpty -> ValidationState.BLANK
                else -> ValidationState.INVALID
            }
        )
    }

    companion object {
        private const val HAVE_SHOWN_PASSWORD_INFO = "have_shown_password_info"
        private const val HAS_USER_EDITED_FIELDS = "has_user_edited_fields"
    }

    private inner class TermsClickableSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            // The keyboard is hidden before the listener is told, so the next screen starts
            // without it.
            ViewUtils.hideKeyboard(requireActivity())
            listener?.onTermsClicked()
        }
    }

    private inner class SubmitClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // If the root accepts focus, the field that had focus loses it and runs its own
            // focus-loss check before the explicit checks below.
            root.requestFocus()
            ViewUtils.hideKeyboard(requireActivity())

            // Each failing check requests focus, so the last failing one in this order wins: user
            // name if it is invalid, otherwise email, otherwise password.
            val password = validatePassword(true)
            val email = validateEmail(true)
            val userName = validateUserName(true)
            val formData = FormData(
                userName, email, password
            )
            // FormData is delivered even when fields are invalid; the listener must check isValid
            // itself.
            listener?.onSubmit(formData)
        }
    }
}
