/*
 * Runs the account settings screen. onCreate builds the view, reads preferences and two flags
 * once, and pushes every current value into the view through the refresh helpers. Only then does
 * it register itself as the presenter that receives the view's clicks and toggles. Each callback
 * does one of three things: it opens a dialog whose completion callback re-runs the matching
 * refresh helper, it writes shared preferences and refreshes, or it counts rapid taps to trigger a
 * database copy. The refresh helpers only read preferences, feature flags and the injected
 * measurement formatter and write labels into the view, so they can be re-run at any point after
 * onCreate.
 */
package ee.almemex

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast
import ee.almemex.dialogs.MeasurementModeDialog
import ee.almemex.dialogs.RadioOptionDialog
import ee.almemex.dialogs.RandomValidationDialog
import ee.almemex.dialogs.UnitPickerDialog
import ee.almemex.dialogs.UnitSpinnerDialog
import ee.almemex.inject.Injector
import ee.almemex.util.DbBackup
import ee.almemex.util.DeviceUtils
import ee.almemex.util.IntercomHelper
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.util.getStorageLabel

class AccountSettingsActivity : BaseActivity(), AccountSettingsView.AccountSettingsPresenter {

    private val context: Context = this
    private lateinit var viewMvc: AccountSettingsView
    private lateinit var accountPrefs: SharedPreferences
    /**
     * Tap timestamps and counters for the two ten-tap gestures; import and export keep separate
     * state, so taps on one row never advance the other.
     */
    private var lastExportTapMillis = 0L
    private var lastImportTapMillis = 0L
    private var exportTapCount = 0
    private var importTapCount = 0
    /**
     * Both flags are read once in onCreate and never updated, so a feature change while the screen
     * is open only shows after it is recreated.
     */
    private var supportsKitkatOrLater = false
    private var randomValidationEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layoutInflater = LayoutInflater.from(context)
        viewMvc = AccountSettingsViewImpl(layoutInflater, null)
        setContentView(viewMvc.rootView)
        accountPrefs = PreferencesProvider.accessor.getPreferences(context)
        supportsKitkatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        randomValidationEnabled = FeatureRegistry.isFeatureEnabled(CoreFeature.RANDOM_VALIDATION)

        // The view gets its initial values before the presenter is attached on the next line.
        loadAccountInfo()

        viewMvc.setPresenter(this)
    }

    public override fun onPause() {
        // The Intercom launcher is shown only while this screen is in the foreground.
        IntercomHelper.hideLauncher()
        super.onPause()
    }

    public override fun onResume() {
        IntercomHelper.showLauncher()
        super.onResume()
    }

    override fun onUnitSystemClicked() {
        MeasurementModeDialog(context) { refreshUnitSettings() }.show()
    }

    override fun onUnitPreferenceClicked() {
        UnitPickerDialog(context) { refreshUnitSettings() }.show()
    }

    override fun onBackClicked() {
        finish()
    }

    override fun onEmailClicked() {
        RadioOptionDialog(
            context,
            object : RadioOptionDialog.OptionCallback {
                override fun onOptionSelected(path: Int, option: Int) {
                    // Only an OK choice (1) refreshes the row. Cancel (0) leaves it as it was.
                    if (option == 1) {
                        refreshRandomValidationSummary()
                    }
                }
            }
        ).show()
    }

    // Ten quick taps import the database copy
    override fun onLanguageClicked() {
        if (!FeatureRegistry.isFeatureEnabled(CoreFeature.COPY_DB)) {
            return
        }
        val now = System.currentTimeMillis()
        // The window is measured between consecutive taps, not from the first one: ten taps each
        // 4000 ms apart still trigger, while a 6000 ms pause resets the count to 0 before this tap
        // makes it 1.
        if (now - lastImportTapMillis > 5000) {
            importTapCount = 0
        }
        importTapCount++
        if (importTapCount >= 10) {
            // Resetting here means an eleventh quick tap starts a new series instead of importing
            // again straight away.
            importTapCount = 0
            DbBackup.restorePictureDb(context)
            Toast.makeText(context, "Database imported", Toast.LENGTH_SHORT).show()
        }
        // Stamped on every tap, including the one that triggers the import.
        lastImportTapMillis = now
    }

    // Ten quick taps export the database
    override fun onStorageLocationClicked() {
        if (!FeatureRegistry.isFeatureEnabled(CoreFeature.COPY_DB)) {
            return
        }
        // Same rolling 5000 ms window and ten-tap threshold as the import gesture, with its own
        // counter.
        val now = System.currentTimeMillis()
        if (now - lastExportTapMillis > 5000) {
            exportTapCount = 0
        }
        exportTapCount++
        if (exportTapCount >= 10) {
            exportTapCount = 0
            DbBackup.backupDatabase(context)
            Toast.makeText(context, "Database exported", Toast.LENGTH_SHORT).show()
        }
        lastExportTapMillis = now
    }

    override fun onUploadWifiOnlyChanged(checked: Boolean) {
        val edit = PreferencesProvider.accessor.getDefaultPreferences(context).edit()
        edit.putBoolean("upload_wifi_only", checked)
        // Turning upload-on-Wi-Fi-only off also forces sync-on-Wi-Fi-only off, which keeps the
        // rule that sync_wifi_only true implies upload_wifi_only true.
        if (!checked) {
            edit.putBoolean("sync_wifi_only", false)
        }
        // Both keys go out in one apply, so the refresh below reads the paired values together.
        edit.apply()
        refreshWifiSettings()
    }

    override fun onSyncWifiOnlyChanged(checked: Boolean) {
        val edit = PreferencesProvider.accessor.getDefaultPreferences(context).edit()
        edit.putBoolean("sync_wifi_only", checked)
        // Mirror of the upload rule: enabling sync forces upload on, while disabling sync leaves
        // upload as it was.
        if (checked) {
            edit.putBoolean("upload_wifi_only", true)
        }
        edit.apply()
        refreshWifiSettings()
    }

    override fun onRandomValidationClicked() {
        RandomValidationDialog(
            context,
            object : RandomValidationDialog.PeriodListener {
                override fun onPeriodChanged(selectedPeriod: Int?) {
                    // The selected period is ignored here; the refresh re-reads it from
                    // preferences.
                    refreshValidationSettings()
                }
            }
        ).show()
    }

    override fun onUniqueIdClicked() {
        UnitSpinnerDialog(
            context,
            object : UnitSpinnerDialog.UnitCallback {
                override fun onUnitSelected(which: Int) {
                    // Only choice 0 acts: the activity finishes and the app is restarted at
                    // LauncherActivity. Any other choice does nothing here.
                    if (which == 0) {
                        finish()
                        DeviceUtils.restartApp(context, LauncherActivity::class.java)
                    }
                }
            }
        ).show()
    }

    private fun loadAccountInfo() {
        // The view shows "-" when no email is stored.
        val email = accountPrefs.getString("email", "-")!!
        viewMvc.setEmail(email)
        viewMvc.setUniqueId(DeviceUtils.getDeviceIdentifier(context))
        viewMvc.setLanguage(getString(R.string.locale))
        refreshRandomValidationSummary()
        refreshUnitSettings()
        refreshWifiSettings()
        refreshValidationSettings()
    }

    private fun refreshRandomValidationSummary() {
        // Below KitKat the storage row shows a fixed notice instead of the label from
        // getStorageLabel.
        val storageLabel = if (supportsKitkatOrLater) {
            getStorageLabel(context)
        } else {
            getString(R.string.only_available_kitkat_upwards)
        }
        viewMvc.setStorageLocation(storageLabel)
    }

    private fun refreshUnitSettings() {
        // Unit system codes: 65536 metric, 131072 imperial
        val unitSystem = Injector.component().measurementFormatter().getUnitSystemKind()
        // Any code other than the two listed also gets the imperial label.
        val unitSystemName = when (unitSystem) {
            65536 -> getString(R.string.metric)
            131072 -> getString(R.string.imperial)
            else -> getString(R.string.imperial)
        }
        val component = Injector.component()
        val measurementMode = component.measurementFormatter().getUnitSystem()
        val rumaEnabled = FeatureRegistry.isFeatureEnabled(CoreFeature.RUMA_METERS)
        val pmtEnabled = FeatureRegistry.isFeatureEnabled(CoreFeature.PMT_FORMULA)
        // The volume row is shown for imperial, or when RUMA_METERS or PMT_FORMULA is enabled;
        // metric with both off leaves it hidden with a null label. Example: unit system 65536 with
        // PMT_FORMULA on and mode 67584 gives the PMT label. A mode outside the five listed codes
        // gives null even when the row is shown.
        val showVolumeUnit = unitSystem == 131072 || rumaEnabled || pmtEnabled
        val volumeUnitName = if (showVolumeUnit) {
            when (measurementMode) {
                132096 -> getString(R.string.board_feet)
                131072 -> getString(R.string.cubic_feet)
                65536 -> getString(R.string.m3)
                66560 -> getString(R.string.unit_ruma_meters)
                67584 -> getString(R.string.unit_pmt)
                else -> null
            }
        } else {
            null
        }
        viewMvc.setUnitSystem(true, unitSystemName, showVolumeUnit, volumeUnitName)
    }

    private fun refreshWifiSettings() {
        val component = PreferencesProvider.accessor
        viewMvc.setWifiOnly(
            component.getDefaultPreferences(context).getBoolean("upload_wifi_only", false),
            component.getDefaultPreferences(context).getBoolean("sync_wifi_only", false)
        )
    }

    private fun refreshValidationSettings() {
        if (randomValidationEnabled) {
            val prefs = PreferencesProvider.accessor.getPreferences(context)
            // Whether the key exists, not its value, decides if random validation counts as set;
            // the period falls back to 0 when the key is absent.
            val isRandomValidation = prefs.contains("random_validation_period")
            val selectedPeriod = prefs.getInt("random_validation_period", 0)
            viewMvc.setRandomValidation(true, isRandomValidation, selectedPeriod)
        } else {
            // With the feature off, preferences are not read and the fixed values false, false and
            // 0 are passed.
            viewMvc.setRandomValidation(false, false, 0)
        }
    }
}
