/*
 * Collects a registration step's company name, phone number, country and optional promotion code,
 * and hands them to a FormListener. onCreateView binds the views, fills the country spinner with
 * the network's country preselected, and wires up focus-loss validation, text watchers and click
 * listeners. Each validate method reads one field, sets or clears its inline error and returns a
 * FieldState, and the submit listener gathers all three into FormData for onSubmit. Choosing
 * another country rewrites the phone field for that region. The one-time first-edit notice is
 * tracked in hasUserEditedFields, which survives recreation through the saved-state Bundle.
 */
package ee.almemex.registration

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import ee.almemex.R
import ee.almemex.models.Category as Country
import ee.almemex.util.CountryList
import ee.almemex.util.DeviceUtils
import ee.almemex.util.ItemAdapter
import ee.almemex.util.TextWatchers
import java.io.Serializable

class RegistrationFragment4 : Fragment() {

    private lateinit var root: ViewGroup
    private lateinit var edCompanyName: EditText
    private lateinit var edPhone: EditText
    private lateinit var edPromotionCode: EditText
    private lateinit var llIHaveCoupon: View
    private lateinit var llCouponField: ViewGroup
    private lateinit var countrySpinner: Spinner
    private lateinit var countryAdapter: ItemAdapter<Country>
    private var listener: FormListener? = null
    /**
     * Set once the first edit has been reported, so onFirstEdit fires at most once per form, even
     * after the fragment is recreated.
     */
    private var hasUserEditedFields: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated fragment receives a Bundle; a fresh one starts with hasUserEditedFields
        // false.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = LayoutInflater.from(context)
            .inflate(R.layout.flow_registration_4, container, false) as ViewGroup
        countrySpinner = root.findViewById(R.id.spn_country)!!
        edCompanyName = root.findViewById(R.id.ed_company_name)!!
        edPhone = root.findViewById(R.id.ed_phone)!!
        edPromotionCode = root.findViewById(R.id.ed_promotion_code)!!
        llIHaveCoupon = root.findViewById(R.id.ll_i_have_coupon)!!
        llCouponField = root.findViewById(R.id.ll_coupon)!!

        setupCountrySpinner()

        // On a phone in landscape, the shorter hint strings replace the longer ones from the
        // layout.
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (DeviceUtils.isPhone(context) && isLandscape) {
            edCompanyName.setHint(R.string.f_is_company_name_hint_short)
            edPhone.setHint(R.string.f_is_phone_hint_short)
            edPromotionCode.setHint(R.string.f_is_promotion_code_hint_short)
        }

        // Passing false validates on focus loss without pulling focus back while the user moves to
        // another field.
        edPhone.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) validatePhone(false) }
        edCompanyName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateCompanyName(false)
        }
        edPromotionCode.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validatePromotionCode()
        }
        llIHaveCoupon.setOnClickListener(CouponToggleListener())
        // Typing in either of these two fields counts as a first edit; the promotion code field is
        // not watched.
        TextWatchers.onTextChanged(edPhone) { notifyFirstEdit() }
        TextWatchers.onTextChanged(edCompanyName) { notifyFirstEdit() }

        root.findViewById<Button>(R.id.b_submit)!!.setOnClickListener(SubmitClickListener())

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(HAS_USER_EDITED_FIELDS, hasUserEditedFields)
        super.onSaveInstanceState(outState)
    }

    fun setListener(listener: FormListener) {
        this.listener = listener
    }

    /**
     * Called from typing and from country changes; after the flag is set, further calls do
     * nothing.
     */
    private fun notifyFirstEdit() {
        if (!hasUserEditedFields) {
            listener?.onFirstEdit()
            hasUserEditedFields = true
        }
    }

    private fun restoreState(savedState: Bundle) {
        hasUserEditedFields = savedState.getBoolean(HAS_USER_EDITED_FIELDS)
    }

    private fun setupCountrySpinner() {
        // Without an attached activity the spinner gets no adapter and no selection listener.
        val fragmentActivity = activity ?: return

        val countries = CountryList.getCountries()
        countryAdapter = ItemAdapter(
            context, false, countries, R.layout.sp_country,
            R.layout.sp_country_dropdown
        )

        countrySpinner.adapter = countryAdapter
        val telephonyManager = fragmentActivity.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager
        // Preselect the country of the current mobile network, falling back to the default
        val countryPosition =
            countryAdapter.getPositionForId(
                (CountryList.findCountryByCode(
                    countries,
                    telephonyManager.networkCountryIso.uppercase()
                ) ?: CountryList.UNITED_STATES).id
            )
        countrySpinner.setSelection(countryPosition, false)
        countrySpinner.onItemSelectedListener = CountrySelectionListener()
    }

    /**
     * The text is trimmed before checking, so a name of only spaces is BLANK, and the trimmed text
     * is what gets returned.
     */
    private fun validateCompanyName(focusOnForm: Boolean): FieldState {
        val companyName: String = edCompanyName.getText()
            .toString().trim()
        val isCompanyNameValid = !companyName.isEmpty()

        edCompanyName.error =
            if (isCompanyNameValid) null else resources.getString(R.string.f_required_field)
        if (focusOnForm && !isCompanyNameValid) {
            edCompanyName.requestFocus()
        }
        return FieldState(
            companyName, if (isCompanyNameValid) ValidationState.VALID else ValidationState.BLANK
        )
    }

    /**
     * The selected country's description is used as the region code; for region "EE"
     * libphonenumber gives 372, so the result is "+372 " with a trailing space.
     */
    private fun getDialCodePrefix(): String {
        val phoneUtil = PhoneNumberUtil.getInstance()
        val country = countrySpinner.selectedItem as Country
        return "+" + phoneUtil.getCountryCodeForRegion(country.description) + " "
    }

    private fun validatePhone(focusOnForm: Boolean): FieldState {
        val phone = edPhone.text.toString()
        var isBlank = phone.isBlank()
        // A field holding only the dial code prefix counts as blank
        isBlank = isBlank || phone == getDialCodePrefix()

        val phoneUtil = PhoneNumberUtil.getInstance()
        val country = countrySpinner.selectedItem as Country
        var isPhoneValid = false
        // A parse failure leaves isPhoneValid false; otherwise the country code is forced to the
        // selected region's code before the validity check.
        try {
            val phoneNumber = phoneUtil.parse(phone, country.description)
            phoneNumber.countryCode = phoneUtil.getCountryCodeForRegion(country.description)
            isPhoneValid = phoneUtil.isValidNumber(phoneNumber)
        } catch (parseEx: NumberParseException) {
        }
        // Only a blank field gets error text; a non-blank number that fails validation shows no
        // error but is returned as INVALID.
        edPhone.error = if (isBlank) resources.getString(R.string.f_required_field) else null
        if (focusOnForm && isBlank) {
            edPhone.requestFocus()
        }
        return FieldState(
            phone, if (isPhoneValid) ValidationState.VALID
        else if (isBlank) ValidationState.BLANK
        else ValidationState.INVALID
        )
    }

    /**
     * Any non-empty code, even one of only spaces, is VALID; its content is not checked here.
     */
    private fun validatePromotionCode(): FieldState {
        val promotionCode: String = edPromotionCode.text.toString()
        val isPromotionCodeEmpty = promotionCode.isEmpty()
        return FieldState(
            promotionCode, if (isPromotionCodeEmpty) ValidationState.BLANK
        else ValidationState.VALID
        )
    }

    data class FormData(
        val country: Country,
        val companyName: FieldState,
        val phone: FieldState,
        val promotionCode: FieldState) : Serializable {
        /**
         * Computed once, when FormData is built, from the FieldState properties of each field.
         */
        val isValid = companyName.isValid && phone.isNotBlank && promotionCode.isAcceptable
    }

    interface FormListener {
        fun onSubmit(formData: FormData)

        fun onFirstEdit()
    }

    private inner class CouponToggleListener : View.OnClickListener {

        override fun onClick(view: View) {
            // Any visibility other than INVISIBLE, GONE included, becomes INVISIBLE.
            if (llCouponField.visibility == View.INVISIBLE) {
                llCouponField.visibility = View.VISIBLE
            } else llCouponField.visibility = View.INVISIBLE
        }
    }

    private inner class SubmitClickListener : View.OnClickListener {

        override fun onClick(button: View?) {
            // If root takes focus, the field that loses it runs its own focus-loss validation
            // first.
            root.requestFocus()

            val promotionCodeState = validatePromotionCode()
            // Phone is checked before company name, so when both are blank the company name's
            // requestFocus runs last and keeps the focus.
            val phoneState: FieldState = validatePhone(true)
            val companyNameState: FieldState = validateCompanyName(true)

            val country = countrySpinner.selectedItem as Country
            val formData = FormData(country, companyNameState, phoneState, promotionCodeState)
            // FormData is passed on even when it is invalid; the listener decides what to do from
            // isValid.
            listener?.onSubmit(formData)
        }
    }

    inner class CountrySelectionListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            notifyFirstEdit()
            val country = countryAdapter.getItem(position) as Country
            val phone = edPhone.text.toString()
            val phoneUtil = PhoneNumberUtil.getInstance()
            try {
                // The typed text is reparsed for the new region, given that region's country code
                // and written back in international form, so "5123 4567" under "EE" becomes a
                // "+372 …" number; setText also fires the phone text watcher.
                val normalizedNumber = phoneUtil.parse(phone, country.description)
                normalizedNumber.countryCode = phoneUtil.getCountryCodeForRegion(country.description)
                edPhone.setText(
                    phoneUtil.format(
                        normalizedNumber,
                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                    )
                )
            } catch (serviceEx: NumberParseException) {
                // Text that fails to parse, such as an empty field, is replaced by the new
                // country's dial code prefix, for example "+372 ".
                edPhone.setText(getDialCodePrefix())
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    companion object {
        /**
         * Bundle key for hasUserEditedFields, written in onSaveInstanceState and read back in
         * restoreState.
         */
        private const val HAS_USER_EDITED_FIELDS = "has_user_edited_fields"
    }
}
