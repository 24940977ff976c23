/*
 * Hosts a two-step registration flow in a full-screen FrameLayout. A new-account fragment and a
 * connect-account fragment are both added to it, and the steps switch by hiding one and showing
 * the other. currentStep records which step is visible. It is saved in onSaveInstanceState and
 * drives restoreStep and back navigation. The listener classes turn each fragment's events into
 * analytics calls, step switches or finishing with RESULT_OK. setupFragments must run before any
 * step is shown, because both show methods dereference the fragments with !!.
 */
package ee.almemex.registration

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import ee.almemex.BaseActivity
import ee.almemex.R
import ee.almemex.overlay.PopupHelper as Dialogs
import ee.almemex.util.AnalyticsTracker
import ee.almemex.util.IntercomHelper
import ee.almemex.util.SoftKeyboardResizer

class RegistrationActivity : BaseActivity() {
    companion object {
        private const val KEY_CURRENT_STEP = "current_step"
        private const val TAG_NEW_ACCOUNT = "new_account"
        private const val TAG_CONNECT_ACCOUNT = "connect_account"
        /**
         * These are the values stored under KEY_CURRENT_STEP. Any other saved value makes
         * restoreStep throw.
         */
        private const val STEP_NEW_ACCOUNT = 0
        private const val STEP_CONNECT_ACCOUNT = 1
    }

    /**
     * The activity itself used as a Context, for views and dialogs once onCreate runs.
     */
    private val context: Context = this

    private lateinit var rootLayout: FrameLayout

    private var newAccountFragment: RegistrationFragment2? = null
    private var connectFragment: RegistrationFragment? = null

    private var currentStep: Int = 0

    private inner class NewAccountListener : RegistrationFragment2.RegistrationListener {
        override fun onCancel() {
            // Cancelling account creation moves to the connect step with no prefilled passphrase.
            showConnectStep(false, null)
        }

        override fun onRegistered() {
            AnalyticsTracker.logSignUpSuccess()
            val dialog = Dialogs.createMessage(context,
                R.string.registration_alert_account_created, true)
            // The activity finishes with RESULT_OK only after the user dismisses the confirmation,
            // not at the moment registration succeeds.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface) {
                    this@RegistrationActivity.setResult(Activity.RESULT_OK, Intent())
                    this@RegistrationActivity.finish()
                }
            })
            dialog.show()
        }

        override fun onError(error: String) {
            AnalyticsTracker.logSignUpError(error)
        }
    }

    private inner class ConnectListener : RegistrationFragment.FormListeners {
        /**
         * Submissions need no handling here; only the outcome callbacks are acted on.
         */
        override fun onSubmit(form: RegistrationFragment.FormData) {}

        override fun onNeedsVerification(isLegalEntity: Boolean, error: String) {
            AnalyticsTracker.logConnectError(isLegalEntity, error)
        }

        override fun onRegistrationComplete(isLegalEntity: Boolean) {
            AnalyticsTracker.logConnectSuccess(isLegalEntity)
            // Unlike the new-account path, a completed connection finishes at once, with no
            // confirmation dialog.
            this@RegistrationActivity.setResult(Activity.RESULT_OK, Intent())
            this@RegistrationActivity.finish()
        }

        override fun onCreateAccountRequested() {
            showNewAccountStep()
        }
    }

    private fun setupFragments() {
        val fm = supportFragmentManager

        if (newAccountFragment == null) {
            // After recreation the FragmentManager has already restored the fragments, so looking
            // them up by tag reuses them instead of adding duplicates. Listeners are not restored
            // with the fragments, so they are set again below.
            newAccountFragment = fm.findFragmentByTag(TAG_NEW_ACCOUNT) as RegistrationFragment2?
            if (newAccountFragment == null) {
                newAccountFragment = RegistrationFragment2()
                val ft = fm.beginTransaction()
                ft.add(rootLayout.id, newAccountFragment!!, TAG_NEW_ACCOUNT)
                ft.commit()
            }
            newAccountFragment!!.setRegistrationListener(NewAccountListener())
            newAccountFragment!!.setStepListener(PageTracker())
        }

        if (connectFragment == null) {
            connectFragment = fm.findFragmentByTag(TAG_CONNECT_ACCOUNT) as RegistrationFragment?
            if (connectFragment == null) {
                connectFragment = RegistrationFragment()
                val args = Bundle()
                // The connect fragment created here always treats its account as the first one.
                args.putBoolean("is_first_account", true)
                connectFragment!!.arguments = args
                val ft = fm.beginTransaction()
                ft.add(rootLayout.id, connectFragment!!, TAG_CONNECT_ACCOUNT)
                ft.commit()
            }
            connectFragment!!.setFormListeners(ConnectListener())
        }
    }

    private fun restoreStep(savedInstanceState: Bundle) {
        // getInt returns 0 when the key is missing, which restores the new-account step.
        when (savedInstanceState.getInt(KEY_CURRENT_STEP)) {
            STEP_NEW_ACCOUNT -> showNewAccountStep()
            STEP_CONNECT_ACCOUNT -> showConnectStep(false, null)
            else -> throw IllegalStateException("Invalid current step")
        }
    }

    private fun showConnectStep(prefillData: Boolean, companyPassphrase: String?) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.hide(newAccountFragment!!)
        ft.show(connectFragment!!)
        ft.commit()
        if (prefillData) {
            // Attaches the fragments first: registration needs the fragment's context.
            fm.executePendingTransactions()
            connectFragment!!.fillPassphrase(companyPassphrase!!)
        }
        currentStep = STEP_CONNECT_ACCOUNT

        AnalyticsTracker.logConnectScreenView(prefillData)
    }

    private fun showNewAccountStep() {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.show(newAccountFragment!!)
        ft.hide(connectFragment!!)
        ft.commit()
        currentStep = STEP_NEW_ACCOUNT
    }

    override fun onBackPressed() {
        // From the connect step, back returns to the new-account step. On the new-account step the
        // fragment decides, and only a back press it does not handle reaches the default behavior.
        val handled = if (currentStep == STEP_CONNECT_ACCOUNT) {
            showNewAccountStep()
            true
        } else {
            newAccountFragment!!.onBackPressed()
        }

        if (!handled) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootLayout = FrameLayout(context)
        // The id must be set before setupFragments, because the fragments are added to the
        // container by this id.
        rootLayout.id = R.id.layout_registration_root
        rootLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setContentView(rootLayout)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        SoftKeyboardResizer.attach(this)

        // Fragments are set up before a step is restored or chosen, because both show methods
        // dereference them.
        setupFragments()
        if (savedInstanceState != null) {
            restoreStep(savedInstanceState)
        }

        if (savedInstanceState == null) {
            // On a fresh start, a company_passphrase extra opens the connect step with that
            // passphrase filled in. The extra's value must be non-null, because showConnectStep
            // dereferences it.
            if (intent.hasExtra("company_passphrase")) {
                showConnectStep(true, intent.getStringExtra("company_passphrase"))
            } else {
                showNewAccountStep()
            }
        }
    }

    override fun onPause() {
        // The IntercomHelper launcher is hidden while the activity is paused and shown again on
        // resume.
        IntercomHelper.hideLauncher()
        super.onPause()
    }

    override fun onResume() {
        IntercomHelper.showLauncher()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRENT_STEP, currentStep)
        super.onSaveInstanceState(outState)
    }

    private class PageTracker : RegistrationFragment2.StepListener {
        override fun onBack(page: Int) {
            AnalyticsTracker.logFormFieldEdit(pageName(page))
        }

        /**
         * Only pages 1 and 2 have names, and any other page number throws. The fragment must
         * therefore report only those two pages.
         */
        private fun pageName(page: Int): String {
            return when (page) {
                1 -> "new_account_page_1"
                2 -> "new_account_page_2"
                else -> throw IllegalArgumentException("Invalid page: $page")
            }
        }

        override fun onError(page: Int) {
            AnalyticsTracker.logFormSubmitError(pageName(page))
        }

        override fun onComplete(page: Int) {
            AnalyticsTracker.logFormSubmitSuccess(pageName(page))
        }
    }
}
