/*
 * Implements the account settings screen on top of a generated view binding. The constructor
 * inflates the layout, makes its root the root view, and attaches click and checked-change
 * handlers that forward to presenter callbacks. The presenter arrives later through setPresenter,
 * and the handlers call it through a null-safe reference, so input before a presenter is set, or
 * after it is cleared, is dropped. The setters only write into bound widgets and hide rows whose
 * feature is switched off.
 */
package ee.almemex

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ee.almemex.base.BaseRootView
import ee.almemex.R.string as StringIds
import ee.almemex.base.databinding.ActivityAccountSettingsBinding

class AccountSettingsViewImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseRootView(), AccountSettingsView {

    /**
     * Inflated with attachToRoot false, so the layout is not added to container here; container
     * only supplies layout parameters.
     */
    private val binding = ActivityAccountSettingsBinding.inflate(inflater, container, false)
    private val context: Context
    var listener: AccountSettingsView.AccountSettingsPresenter? = null
        private set

    init {
        rootView = binding.root
        // The context is taken from the inflated root so setRandomValidation can resolve string
        // resources.
        context = rootView.context

        binding.menuButton.setOnClickListener { listener?.onBackClicked() }
        binding.topLayout.setOnClickListener { listener?.onStorageLocationClicked() }
        binding.badgeLayout.setOnClickListener { listener?.onLanguageClicked() }
        binding.contentLayout.setOnClickListener { listener?.onUniqueIdClicked() }
        binding.statsLayout.setOnClickListener { listener?.onUnitSystemClicked() }
        binding.layoutUnitPreference.setOnClickListener { listener?.onUnitPreferenceClicked() }
        binding.infoLayout.setOnClickListener { listener?.onEmailClicked() }
        // These listeners also fire when setWifiOnly changes a checkbox from code, so a presenter
        // pushing state receives the matching changed callback.
        binding.checkboxUploadWifiOnly.setOnCheckedChangeListener { _, isChecked ->
            listener?.onUploadWifiOnlyChanged(isChecked)
        }
        binding.checkboxSyncWifiOnly.setOnCheckedChangeListener { _, isChecked ->
            listener?.onSyncWifiOnlyChanged(isChecked)
        }
        binding.layoutRandomValidation.setOnClickListener { listener?.onRandomValidationClicked() }
    }

    override fun setPresenter(presenter: AccountSettingsView.AccountSettingsPresenter?) {
        listener = presenter
    }

    /**
     * Assigns only on a mismatch. For example, upload true on a box that is already checked leaves
     * it alone, while sync false on a checked box unchecks it and reports
     * onSyncWifiOnlyChanged(false).
     */
    override fun setWifiOnly(uploadWifiOnly: Boolean, syncWifiOnly: Boolean) {
        if (binding.checkboxUploadWifiOnly.isChecked != uploadWifiOnly) {
            binding.checkboxUploadWifiOnly.isChecked = uploadWifiOnly
        }
        if (binding.checkboxSyncWifiOnly.isChecked != syncWifiOnly) {
            binding.checkboxSyncWifiOnly.isChecked = syncWifiOnly
        }
    }

    override fun setUnitSystem(
        showUnitSystem: Boolean,
        unitSystem: String?,
        showUnitPreference: Boolean,
        unitPreference: String?
    ) {
        // The separator follows the same flag as the combined unit block. When showUnitSystem is
        // false nothing inside is touched, so the texts and the preference row keep their previous
        // state while hidden.
        binding.layoutUnitSystemAndPreference.visibility = if (showUnitSystem) View.VISIBLE else View.GONE
        binding.viewUnitSystemSeparator.visibility = if (showUnitSystem) View.VISIBLE else View.GONE
        if (showUnitSystem) {
            binding.textUnitSystemValue.text = unitSystem
            binding.layoutUnitPreference.visibility = if (showUnitPreference) View.VISIBLE else View.GONE
            if (showUnitPreference) {
                binding.textUnitPreferenceValue.text = unitPreference
            }
        }
    }

    override fun setUniqueId(uniqueId: String) {
        binding.textUniqueIdValue.text = uniqueId
    }

    override fun setStorageLocation(storageLocation: String) {
        binding.textStorageLocationValue.text = storageLocation
    }

    override fun setLanguage(language: String) {
        binding.textLanguageButton.text = language
    }

    /**
     * With validation false the row is hidden and its text is left untouched. Otherwise isOn picks
     * between the count-formatted string, for example with 5 passed as the format argument, and
     * the fixed off string.
     */
    override fun setRandomValidation(validation: Boolean, isOn: Boolean, count: Int) {
        binding.layoutRandomValidation.visibility = if (validation) View.VISIBLE else View.GONE
        if (validation) {
            binding.textRandomValidationValue.text = if (isOn) {
                context.getString(StringIds.randomValidationCount, count)
            } else {
                context.getString(StringIds.randomValidationOff)
            }
        }

    }

    override fun setEmail(email: String) {
        binding.textEmailValue.text = email
    }

}
