/*
 * Shows the intro tutorial picker. onCreate inflates one row per tutorial into a LinearLayout, and
 * each row's click hands the activity to PermissionHelper for a permission-checked start. The
 * openTutorial methods log an analytics event and launch a tutorial. The isNavigating guard means
 * repeated taps launch at most one tutorial until onResume clears it. Permission results are
 * forwarded to PermissionHelper, and the two popup methods show the storage-permission explanation
 * with different flags.
 */
package ee.almemex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ee.almemex.overlay.PopupHelper
import ee.almemex.tutorial.AutoCoefTutorial
import ee.almemex.tutorial.ManualCoefTutorial
import ee.almemex.tutorial.ShortTutorial
import ee.almemex.util.AnalyticsTracker
import ee.almemex.util.DeviceUtils

class IntroTutorialSelectionActivity : BaseActivity() {

    private val context: Context = this
    private lateinit var tutorialList: LinearLayout
    /**
     * Set by the first openTutorial call and cleared in onResume, so a second tap made before this
     * screen is covered does not launch another tutorial.
     */
    private var isNavigating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The fullscreen flag and requestWindowFeature both come before setContentView, which
        // Android requires for the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_intro_tutorial_selection)

        // Throws if the layout has no ll_tutorials view.
        tutorialList = findViewById<LinearLayout>(R.id.ll_tutorials)!!
        addTutorialItems()
    }

    override fun onResume() {
        super.onResume()
        isNavigating = false
    }

    @SuppressLint("NewApi") fun requestStoragePermissions() {
        // The flag sent to the popup is true when either storage permission is permanently denied;
        // the non-short-circuit or evaluates both checks.
        val hasStorage = DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        PopupHelper.showPermissionPopup(context, R.string.permissions_required_intro_tutorial, hasStorage)
    }

    private fun addTutorialItems() {
        val tutOrder = getString(R.string.intro_tutorial_diameter_description)
        // Rows are appended in call order, so they appear top to bottom as diameter, manual
        // coefficient, then auto coefficient.
        addTutorialItem(
            R.drawable.tutorial_diameter,
            tutOrder,
            DiameterTutorialClickListener()
        )

        val manualCoefTitle = getString(R.string.intro_tutorial_manual_coef_description)
        addTutorialItem(
            R.drawable.manual_coef_tutorial_thumbnail,
            manualCoefTitle,
            ManualCoefTutorialClickListener()
        )

        val autoCoefTitle = getString(R.string.intro_tutorial_auto_coef_description)
        addTutorialItem(
            R.drawable.auto_coef_tutorial_thumbnail,
            autoCoefTitle,
            AutoCoefTutorialClickListener()
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the request code and grant results to PermissionHelper, which decides what
        // follows.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    fun showStoragePermissionsDenied() {
        // Same popup as requestStoragePermissions, but the flag is always false.
        PopupHelper.showPermissionPopup(context, R.string.permissions_required_intro_tutorial, false)
    }

    private fun addTutorialItem(i: Int, title: String, listener: View.OnClickListener) {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent, so layout attributes on the item's root are not applied,
        // and addView gives the row the LinearLayout's default parameters.
        val tutorialLayout = layoutInflater.inflate(R.layout.widget_intro_tutorial_item, null)
                as ViewGroup
        tutorialLayout.findViewById<ImageView>(R.id.image_thumbnail)!!.setImageResource(i)
        tutorialLayout.findViewById<TextView>(R.id.text_description)!!.setText(title)
        tutorialLayout.setOnClickListener(listener)
        tutorialList.addView(tutorialLayout)
    }

    fun openTutorialOne() {
        // A second call before onResume returns here without logging or launching.
        if (isNavigating) return
        isNavigating = true
        AnalyticsTracker.logTutorialBegin("auto_coef")
        AutoCoefTutorial.start(this)
    }

    fun openTutorialTwo() {
        if (isNavigating) return
        isNavigating = true
        AnalyticsTracker.logTutorialBegin("manual_coef")
        ManualCoefTutorial.start(this)
    }

    fun openTutorialThree() {
        if (isNavigating) return
        isNavigating = true
        AnalyticsTracker.logTutorialBegin("short")
        ShortTutorial.start(this)
    }

    inner class DiameterTutorialClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            // The diameter row goes through the short-tutorial permission check.
            PermissionHelper.startShortTutorialWithPermissionCheck(activity = this@IntroTutorialSelectionActivity)
        }
    }

    inner class ManualCoefTutorialClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            PermissionHelper.startManualCoefTutorialWithPermissionCheck(activity = this@IntroTutorialSelectionActivity)
        }
    }

    inner class AutoCoefTutorialClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            PermissionHelper.startAutoCoefTutorialWithPermissionCheck(activity = this@IntroTutorialSelectionActivity)
        }
    }
}
