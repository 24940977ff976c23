/*
 * Runs the main menu screen. It builds a layout where the account drawer's view wraps the menu
 * content, then routes clicks from both views to dialogs, activities and sync runs. Most click
 * handlers first offer the event to the active tutorial, which can swallow it. Several handlers
 * also use launchingActivity so that repeated taps start only one activity. Preference listeners
 * are registered in onResume, removed in onPause, and moved whenever the current account changes.
 * On a fresh launch, an ActionQueue runs startup steps strictly one after another, each step
 * starting the next through its completion callback.
 */
package ee.almemex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import ee.almemex.AccountDrawerView.AccountDrawerListener
import ee.almemex.MainMenuView2.MainMenuListener
import ee.almemex.dialogs.AboutDialog
import ee.almemex.dialogs.MessageDialogs
import ee.almemex.dialogs.StorageWarningDialog
import ee.almemex.inject.Injector
import ee.almemex.logs.LogSharer
import ee.almemex.migration.ProgressDialog2
import ee.almemex.migration.ScopedStorageMigration
import ee.almemex.models.Measurement
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.registration.ConnectAccountDialog
import ee.almemex.registration.FormListener
import ee.almemex.registration.RegistrationForm
import ee.almemex.sync.SyncController
import ee.almemex.tutorial.EventArg
import ee.almemex.tutorial.TutorialBase
import ee.almemex.tutorial.TutorialManager
import ee.almemex.util.DeviceUtils
import ee.almemex.util.ImageQuota
import ee.almemex.util.IntercomHelper
import ee.almemex.util.PictureDao
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.SoftKeyboardResizer
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.util.features.ToolFeature
import java.util.LinkedList
import java.util.Queue
import kotlin.math.max

class MainMenu : BaseActivity(), MainMenuListener, AccountDrawerListener {

	/**
	 * Profile repository used for every profile read, delete and current-id switch on this screen.
	 */
	private val appComponent = Injector.component().profileRepository()
	/**
	 * Alias for the activity so inner classes and listeners can pass it as a Context.
	 */
	private val context = this

	private lateinit var contentViewMvc: MainMenuView2
	private lateinit var accountDrawerViewMvc: AccountDrawerView
	/**
	 * Null when no tutorial is active; onResume also uses that null check to decide whether to
	 * show the Intercom launcher.
	 */
	private var tutorial: TutorialBase? = null
	private var multipleAccountsListener: SharedPrefsAccountListener? = null
	private var preferencesListener: PreferencesChangeListener? = null
	/**
	 * Set just before starting capture, results or tutorial selection, and cleared in onResume and
	 * onActivityResult. While it is true, onAboutClick, onHelpClick and onLoginClick return early.
	 */
	private var launchingActivity = false
	private var multipleAccounts = false
	/**
	 * Tap counter and time of the last tap for the five-tap log-sharing gesture in
	 * onTutorialClick.
	 */
	private var tapCount = 0
	private var lastTapTime = 0L

	// True when an active tutorial blocks the event
	private fun handleTutorialEvent(id: Int, vararg args: EventArg): Boolean =
		tutorial?.dispatchEvent(this, id, *args) == false

	/**
	 * Must run after setContentView, because it looks up layout_content to hand to the tutorial.
	 */
	private fun initTutorial() {
		val tutorialManager = TutorialManager.getInstance(context)
		tutorial = tutorialManager.current
		tutorial?.onViewReady(this, findViewById<ViewGroup>(R.id.layout_content))
	}

	private fun updateAccountViews() {
		val profiles = appComponent.getProfiles(context)
		// The !! throws if there is no current profile, so callers assume one exists.
		val currentProfile = appComponent.getCurrentProfile(context)!!

		contentViewMvc.showMessage(true, currentProfile.companyName)

		accountDrawerViewMvc.setAccountName(currentProfile.companyName)
		accountDrawerViewMvc.setAccountEmail(currentProfile.note)
		// Passes the current profile number so the drawer can tell which listed account is active.
		accountDrawerViewMvc.showAccounts(profiles, currentProfile.number)
	}

	private fun updateContentMode() {
		// A missing "is_personal" key counts as personal mode.
		val isPersonal = PreferencesProvider.getPreferences(context).getBoolean("is_personal", true)
		if (isPersonal) {
			// Clamps a negative quota to zero, so a value of -3 is shown as 0.
			val remainingImages = max(0, ImageQuota.getAvailableImages(this))
			contentViewMvc.showProgress(true, remainingImages)
		} else {
			contentViewMvc.showProgress(false, null)
		}
	}

	override fun onCameraClick() {
		AboutDialog.show(context)
	}

	override fun onResultsClick() {
		accountDrawerViewMvc.openDrawer()
	}

	override fun onTutorialClick() {
		// Taps swallowed by the tutorial do not count toward the gesture.
		if (handleTutorialEvent(7006)) {
			return
		}
		val now = System.currentTimeMillis()
		// A gap over five seconds restarts the count, so that tap counts as 1. Taps at 0, 2, 4, 6
		// and 8 s reach 5 on the fifth tap and share logs.
		if (now - lastTapTime > 5000L) {
			tapCount = 0
		}
		tapCount++
		if (tapCount >= 5) {
			LogSharer.shareLogs(context)
		}
		lastTapTime = now
	}

	override fun onAccountDelete(accountId: Int) {
		// Read before deleting, so the comparison uses the current id as it was before the delete.
		val wasCurrent = accountId == appComponent.getCurrentId(context)
		appComponent.deleteProfile(context, accountId)
		val remaining = appComponent.getProfileIds(context)
		// Deleting another account only refreshes the drawer. Deleting the current one restarts
		// the app to the launcher if no accounts remain, and otherwise switches to the first
		// remaining id.
		when {
			!wasCurrent -> updateAccountViews()
			remaining.isEmpty() -> DeviceUtils.restartAndUnregister(context, LauncherActivity::class.java)
			else -> onAccountClick(remaining.first())
		}
	}

	/**
	 * Apart from the tutorial dispatch, this click has no effect.
	 */
	override fun onSettingsClick() {
		if (handleTutorialEvent(7001)) {
			return
		}
	}

	override fun onAboutClick() {
		if (launchingActivity) {
			return
		}
		if (handleTutorialEvent(7002)) {
			return
		}
		// With low storage, a warning is shown instead of starting capture.
		if (DeviceUtils.isStorageLow(context)) {
			MessageDialogs.showWarning(context)
			return
		}
		startCaptureActivityWithPermissionCheck()
	}

	override fun onHelpClick() {
		if (launchingActivity) {
			return
		}
		if (handleTutorialEvent(7005)) {
			return
		}
		if (DeviceUtils.isStorageLow(context)) {
			MessageDialogs.showWarning(context)
			return
		}
		startTutorialSelectionActivityWithPermissionCheck()
	}

	override fun onBackClick() {
		if (handleTutorialEvent(7003)) {
			return
		}
		// Besides the tutorial dispatch, this only puts the content view into its loading state.
		contentViewMvc.setLoading(true)
	}

	override fun onSignOutClick() {
		val intent = Intent(context, CalibrateActivity::class.java)
		// Request code 4 is handled in onActivityResult, which shows a toast on RESULT_OK.
		startActivityForResult(intent, 4)
	}

	override fun onAccountClick() {
		val startAction = ActionQueueStarter()
		// The controller receives ActionQueueStarter as its Runnable, which runs only the
		// hidden-storage check.
		val control = SyncController(context, true, true, startAction)
		control.start()
	}

	@SuppressLint("NewApi")
	fun requestMeasurePermissions() {
		// Uses the non-short-circuit or, so every check runs. The popup is told whether any of the
		// permissions is permanently denied.
		val permanentlyDenied =
			DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.CAMERA) or
			DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
			DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
		PopupHelper.showPermissionPopup(context, R.string.permissions_required_start_measuring, permanentlyDenied)
	}

	@SuppressLint("NewApi")
	fun requestResultsPermissions() {
		val permanentlyDenied =
			DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
			DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
		PopupHelper.showPermissionPopup(context, R.string.permissions_required_view_results, permanentlyDenied)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		// Cleared for every result, whatever the request code.
		launchingActivity = false
		// Request code 3 comes from startCaptureActivity. Result code 2 forwards all returned
		// extras, plus save_successful, to PileViewActivity; intent!! throws if no data came back.
		if (requestCode == 3) {
			if (resultCode == 2) {
				val pileViewIntent = Intent(context, PileViewActivity::class.java)
				pileViewIntent.putExtra("save_successful", true)
				pileViewIntent.putExtras(intent!!)
				startActivity(pileViewIntent)
			}
		} else if (requestCode == 4) {
			// In case of successful calibration
			if (resultCode == RESULT_OK) {
				Toast.makeText(context, R.string.calibrated, Toast.LENGTH_LONG).show()
			}
		}
	}

	override fun onBackPressed() {
		// Order: tutorial first, then an open drawer is closed, and only otherwise does the
		// default back handling run.
		if (handleTutorialEvent(7008)) {
			return
		}
		if (!accountDrawerViewMvc.closeDrawerIfOpen()) {
			try {
				// An IllegalStateException from the default back handling is swallowed.
				super.onBackPressed()
			} catch (e: IllegalStateException) {
				// Ignored
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE)

		// Compose layout: the drawer's own view is the content, so the drawer it controls is shown
		val drawerInflater = LayoutInflater.from(context)
		// The drawer is created with no parent. Its root becomes the activity content, and the
		// menu view is then inflated into layout_content inside it.
		accountDrawerViewMvc = AccountDrawer(drawerInflater, null)
		setContentView(accountDrawerViewMvc.rootView)
		val contentLayout = findViewById<ViewGroup>(R.id.layout_content)!!
		val inflater = LayoutInflater.from(context)
		contentViewMvc = MainMenuView(inflater, contentLayout)
		contentLayout.addView(contentViewMvc.rootView)

		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		SoftKeyboardResizer.attach(this)
		// Placed after setContentView because initTutorial finds layout_content.
		initTutorial()
		val isFirstRun = savedInstanceState == null
		val isApplicationRestart = intent.getBooleanExtra("is_restart", false)
		// Startup steps run only when there is no saved state and no "is_restart" extra, so
		// recreation and app restarts skip them.
		val isNewLaunch = isFirstRun && !isApplicationRestart
		if (isNewLaunch) {
			// Create actions for new launch
			val personalMode = FeatureRegistry.isFeatureEnabled(ToolFeature.AUTOMATIC_SYNC)
			val alert = intent.getStringExtra("alert_message")
			val startQueue = ActionQueue(personalMode, alert)
			startQueue.start()
		}
		multipleAccounts = FeatureRegistry.isFeatureEnabled(CoreFeature.MULTIPLE_ACCOUNTS)
		if (multipleAccounts) {
			// Account drawer enabled
			multipleAccountsListener = SharedPrefsAccountListener()
			updateAccountViews()
		} else {
			// Disable account drawer
			contentViewMvc.showMessage(false, null)
			// With one account, the drawer is locked and the company name is hidden.
			accountDrawerViewMvc.lockDrawer()
		}
		updateContentMode()
		// Listeners are attached last, after the views have their initial state.
		contentViewMvc.setListener(this)
		accountDrawerViewMvc.setListener(this)
	}

	/**
	 * Registered on every account's preferences in onResume. It refreshes the drawer when any
	 * account's "user_name" changes.
	 */
	private inner class SharedPrefsAccountListener : SharedPreferences.OnSharedPreferenceChangeListener {
		override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
			if (key == "user_name" && multipleAccounts) {
				updateAccountViews()
			}
		}
	}

	/**
	 * Registered only on the current account's preferences; it reacts to quota or mode changes.
	 */
	private inner class PreferencesChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
		override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
			if (key == "remainingImages" || key == "is_personal") {
				updateContentMode()
			}
		}
	}

	override fun onPause() {
		// Unregister multiple account listeners
		val accounts = PreferencesProvider.getAllPreferences(
			context)
		for (account in accounts) {
			account.unregisterOnSharedPreferenceChangeListener(multipleAccountsListener)
		}

		// Unregister profile image quota listener
		val prefs = PreferencesProvider.getPreferences(
			context)
		prefs.unregisterOnSharedPreferenceChangeListener(preferencesListener)

		// Hide Intercom launcher
		IntercomHelper.hideLauncher()
		super.onPause()
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Also passes the request code and grant results to the two-argument overload.
		onRequestPermissionsResult(requestCode, grantResults)
	}

	override fun onResume() {
		super.onResume()
		// Returning to the screen allows launches again, even if the launched activity gave no
		// result.
		launchingActivity = false

		OnlineStatusChecker(context).checkOnlineStatus()

		// Register multiple account listeners
		val accounts = PreferencesProvider.getAllPreferences(
			context)
		for (account in accounts) {
			account.registerOnSharedPreferenceChangeListener(multipleAccountsListener)
		}

		// Register profile image quota listener
		preferencesListener = PreferencesChangeListener()
		val prefs = PreferencesProvider.getPreferences(
			context)
		prefs.registerOnSharedPreferenceChangeListener(preferencesListener)

		// Show Intercom launcher if needed
		if (tutorial == null) {
			IntercomHelper.showLauncher()
		}

		// Update UI in case it changed
		if (multipleAccounts) {
			updateAccountViews()
		}
		// Refreshed here because the quota or mode may have changed while the screen was paused.
		updateContentMode()
	}

	override fun onPermissionsGranted() {
		startActivity(Intent(context, AccountSettingsActivity::class.java))
	}

	fun showMeasurePermissionDenied() {
		PopupHelper.showPermissionPopup(context, R.string.permissions_required_start_measuring, false)
	}

	fun showResultsPermissionDenied() {
		PopupHelper.showPermissionPopup(context, R.string.permissions_required_view_results, false)
	}

	fun startCaptureActivity() {
		launchingActivity = true
		// The measurement is built from the context and passed as an extra; request code 3 routes
		// the result back to onActivityResult.
		val measurement = Measurement.createFromContext(context)
		IntercomHelper.showLauncher()
		val intent = Intent(context, CaptureActivity::class.java)
		intent.putExtra("measurement", measurement)
		startActivityForResult(intent, 3)
	}

	override fun onAddAccountClick() {
		val fragmentManager = supportFragmentManager
		val transaction = fragmentManager.beginTransaction()
		// Any fragment already shown under dialogTag is removed in the same transaction, so only
		// one dialog of this kind stays on screen.
		val dialog = fragmentManager.findFragmentByTag(dialogTag)
		if (dialog != null) {
			transaction.remove(dialog)
		}
		val fragment = ConnectAccountDialog()
		val args = Bundle()
		// Marks this as an extra account rather than the first one.
		args.putBoolean("is_first_account", false)
		fragment.arguments = args
		fragment.setFormListeners(AccountRegistrationListener())
		fragment.show(transaction, dialogTag)
	}

	fun startResultsActivity() {
		launchingActivity = true
		startActivity(Intent(context, ResultsActivity::class.java))
	}

	override fun onAccountClick(accountId: Int) {
		// Load the selected account
		val currentAccountId = appComponent.getCurrentId(context)
		// Selecting the account that is already current does nothing.
		if (accountId == currentAccountId) {
			return
		}
		val oldPrefs = PreferencesProvider.getPreferences(context)
		// The listener must be removed before setCurrentId, because getPreferences is looked up
		// again after the switch and the new one is registered there.
		oldPrefs.unregisterOnSharedPreferenceChangeListener(preferencesListener)
		appComponent.setCurrentId(context, accountId)
		preferencesListener = PreferencesChangeListener()
		val newPrefs = PreferencesProvider.getPreferences(context)
		newPrefs.registerOnSharedPreferenceChangeListener(preferencesListener)
		updateContentMode()
		val startAction = ActionQueueStarter()
		val controller = SyncController(context, true, true, startAction)
		// After switching, a sync runs with ActionQueueStarter, then the drawer is refreshed and
		// closed.
		controller.start()
		updateAccountViews()
		accountDrawerViewMvc.closeDrawer()
	}

	/**
	 * Base for startup steps: a Runnable that reports completion through runCallback. With a null
	 * listener, completion does nothing, which lets a step run on its own.
	 */
	private abstract class ActionStep(
		private val onComplete: OnActionCompleteListener?) : Runnable {

		protected fun runCallback() {
			onComplete?.onActionComplete()
		}
	}

	/**
	 * Shows a progress dialog and runs the storage migration. The queue advances only when the
	 * dialog's cancel listener fires, not when the migration finishes.
	 */
	private inner class StorageRationaleStep(
			onComplete: OnActionCompleteListener
		) : ActionStep(onComplete) {

		private lateinit var progressDialog: ProgressDialog2

		override fun run() {
			progressDialog = ProgressDialog2(context, CancelListener())
			progressDialog.dialog2.show()
			val listener = MigrationProgressListener()
			val migration = ScopedStorageMigration(context, listener)
			migration.start()
		}

		private inner class MigrationProgressListener : ScopedStorageMigration.MigrationListener {
			override fun onMigrationProgress(sofar: Int, total: Int) {
				progressDialog.setProgress(sofar, total)
			}

			override fun onMigrationFinished() {
				// Finishing only updates the dialog; the user still dismisses it to continue.
				progressDialog.showDone()
			}
		}

		private inner class CancelListener : PopupHelper.DialogClickListener {
			override fun onClick(dialog: Dialog2) {
				runCallback()
			}
		}
	}

	/**
	 * If any pictures sit in the account's hidden storages, this shows a warning and continues
	 * when it is dismissed. Otherwise it continues at once.
	 */
	private inner class HiddenStorageStep(onComplete: OnActionCompleteListener?)
		: ActionStep(onComplete) {

		override fun run() {
			val hiddenStorages = PictureDao.getGroupsForAccount(context)
			val measurements = PictureDao.getPicturesByStorage(context, hiddenStorages)
			if (measurements.size > 0) {
				val listener = DialogInterface.OnDismissListener { runCallback() }
				StorageWarningDialog.showHiddenStorageWarning(context, hiddenStorages, measurements, listener)
			} else {
				runCallback()
			}
		}
	}

	/**
	 * Shows the launch alert text; dismissing it by OK or by cancelling continues the queue.
	 */
	private inner class MessageStep(
		private val message: String,
		onComplete: OnActionCompleteListener) : ActionStep(onComplete) {

		override fun run() {
			val builder = PopupHelper.DialogBuilder(context)
			builder.setMessage(message)
			builder.setPositiveButton(R.string.ok, true, null)
			builder.setCancelable(true)
			builder.setOnDismissListener { runCallback() }
			builder.show()
		}
	}

	/**
	 * Runs a sync with the flags true and false, and continues the queue through the Runnable
	 * handed to the controller.
	 */
	private inner class PersonalSetupStep(
		onComplete: OnActionCompleteListener) : ActionStep(onComplete) {

		override fun run() {
			val startAction = Runnable { runCallback() }
			val controller = SyncController(context, true, false, startAction)
			controller.start()
		}
	}

	private interface OnActionCompleteListener {
		fun onActionComplete()
	}

	/**
	 * Builds startup steps in a fixed order: an optional storage rationale, optional personal
	 * setup, an always-present hidden-storage check, then an optional alert message. Each step
	 * gets the same callback, so the next step starts only after the previous one completes.
	 */
	inner class ActionQueue(
		personalSetup: Boolean,
		alertMessage: String?) {

		private val queue: Queue<ActionStep> = LinkedList()

		init {
			val callback = object : OnActionCompleteListener {
				override fun onActionComplete() {
					runNextStep()
				}
			}
			val scopedStorage = ScopedStorageMigration.isMigrationPending(context)
			val storagePermission = DeviceUtils.hasPermission(
				context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			// Migration is handled only when it is pending and write permission is held. With few
			// measurements it starts at once with no listener and adds no step.
			if (scopedStorage && storagePermission) {
				if (ScopedStorageMigration.hasManyMeasurements()) {
					// Show storage migration warning dialog
					queue.add(StorageRationaleStep(callback))
				} else {
					// Start the storage migration immediately
					ScopedStorageMigration(context, null).start()
				}
			}
			if (personalSetup) {
				queue.add(PersonalSetupStep(callback))
			}
			queue.add(HiddenStorageStep(callback))
			if (alertMessage != null) {
				queue.add(MessageStep(alertMessage, callback))
			}
		}

		private fun runNextStep() {
			// poll returns null on an empty queue, so the callback from the last step ends the
			// chain.
			val nextStep = queue.poll()
			nextStep?.run()
		}

		fun start() {
			runNextStep()
		}
	}

	/**
	 * Runs a single hidden-storage check with no follow-up step, as the Runnable given to
	 * account-switch syncs.
	 */
	private inner class ActionQueueStarter : Runnable {
		override fun run() {
			val hidden = HiddenStorageStep(null)
			hidden.run()
		}
	}

	fun startTutorialSelectionActivity() {
		launchingActivity = true
		startActivity(Intent(context, TutorialSelectionActivity::class.java))
	}

	override fun onLoginClick() {
		if (launchingActivity) {
			return
		}
		if (handleTutorialEvent(7004)) {
			return
		}
		// Guarded like the other launches by launchingActivity and the tutorial; opens results
		// through the permission check.
		startResultsActivityWithPermissionCheck()
	}

	override fun onNavigate() {
		// If the tutorial does not block it, this opens PaymentActivity.
		if (handleTutorialEvent(7009)) {
			return
		}
		startActivity(Intent(context, PaymentActivity::class.java))
	}

	/**
	 * Only onSuccess does anything. It runs the same steps whatever the success argument is.
	 */
	private inner class AccountRegistrationListener : FormListener {
		override fun onSubmit(form: RegistrationForm) {
		}

		override fun onError(retryable: Boolean, error: String) {
		}

		override fun onSuccess(success: Boolean) {
			val oldPrefs = PreferencesProvider.getPreferences(context)
			// Moves the quota listener to the current preferences, as onAccountClick does.
			oldPrefs.unregisterOnSharedPreferenceChangeListener(preferencesListener)
			preferencesListener = PreferencesChangeListener()
			val newPrefs = PreferencesProvider.getPreferences(context)
			newPrefs.registerOnSharedPreferenceChangeListener(preferencesListener)
			updateContentMode()

			// Sync with the server
			val control = SyncController(context, true, true)
			control.start()

			// Update the UI and close the drawer
			updateAccountViews()
			accountDrawerViewMvc.closeDrawer()

			// Dismiss the registration dialog
			val fragmentManager = supportFragmentManager
			val transaction = fragmentManager.beginTransaction()
			val dialog = fragmentManager.findFragmentByTag(dialogTag)
			// The removal is committed only when a fragment with dialogTag exists.
			if (dialog != null) {
				transaction.remove(dialog)
				transaction.commit()
			}
		}
	}

	companion object {
		/**
		 * Tag shared by onAddAccountClick and AccountRegistrationListener to find the registration
		 * dialog.
		 */
		private const val dialogTag = "dialog"
	}
}
