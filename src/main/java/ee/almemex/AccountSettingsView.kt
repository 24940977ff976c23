/*
 * Defines the contract between the account settings screen and what drives it. The presenter
 * pushes values into the view through the setters, and the view reports row taps and checkbox
 * changes back through the nested presenter callbacks.
 */
package ee.almemex

import ee.almemex.base.HasRootView

interface AccountSettingsView : HasRootView {
    /**
     * Passing null detaches the presenter, so the implementation's click and checkbox handlers
     * then do nothing.
     */
    fun setPresenter(presenter: AccountSettingsPresenter?)

    fun setWifiOnly(uploadWifiOnly: Boolean, syncWifiOnly: Boolean)

    fun setUnitSystem(
        showUnitSystem: Boolean,
        unitSystem: String?,
        unitPreference: Boolean,
        unitPreferenceText: String?
    )

    fun setUniqueId(uniqueId: String)

    fun setStorageLocation(storageLocation: String)

    fun setLanguage(language: String)

    fun setRandomValidation(validation: Boolean, isOn: Boolean, count: Int)

    fun setEmail(email: String)

    interface AccountSettingsPresenter {
        fun onBackClicked()

        fun onEmailClicked()

        fun onStorageLocationClicked()

        fun onUnitSystemClicked()

        fun onLanguageClicked()

        fun onUniqueIdClicked()

        fun onRandomValidationClicked()

        fun onUnitPreferenceClicked()

        fun onUploadWifiOnlyChanged(isChecked: Boolean)

        fun onSyncWifiOnlyChanged(isChecked: Boolean)
    }
}
