/*
 * Puts each of three tutorials behind the storage read and write permissions. A start method opens
 * its tutorial at once when the permissions are already held, and otherwise requests them with its
 * own request code (2, 3 or 4). The activity's permission result is handed to
 * onRequestPermissionsResult, which dispatches on that code. A grant opens the matching tutorial,
 * and a denial calls requestStoragePermissions on the activity. Code 1 also has a branch, but no
 * method here issues it.
 */
package ee.almemex

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

object PermissionHelper {
  
  /**
   * Each tutorial has its own array; all three hold the same two storage permissions.
   */
  private val autoCoefPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE)

  
  private val manualCoefPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE)

  
  private val shortPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE)

  /**
   * Any code outside 1 to 4 is ignored. The branches depend on whether verifyPermissions reports
   * all results as granted.
   */
  @JvmStatic
  fun onRequestPermissionsResult(activity: IntroTutorialSelectionActivity, requestCode: Int,
			grantResults: IntArray) {
		when (requestCode) {
    1
				-> if (PermissionUtils.verifyPermissions(*grantResults)) {
					activity.showStoragePermissionsDenied()
				} else {
					activity.requestStoragePermissions()
				}

    2
				-> if (PermissionUtils.verifyPermissions(*grantResults)) {
					activity.openTutorialOne()
				} else {
					activity.requestStoragePermissions()
				}

    3
				-> if (PermissionUtils.verifyPermissions(*grantResults)) {
					activity.openTutorialTwo()
				} else {
					activity.requestStoragePermissions()
				}

    4
				-> if (PermissionUtils.verifyPermissions(*grantResults)) {
					activity.openTutorialThree()
				} else {
					activity.requestStoragePermissions()
				}
		}
	}

	/**
	 * Request code 2 must match the branch in onRequestPermissionsResult that opens tutorial one;
	 * change both together.
	 */
	@JvmStatic
	fun startAutoCoefTutorialWithPermissionCheck(activity: IntroTutorialSelectionActivity) {
   //Check if permissions have been granted
    if (PermissionUtils.hasSelfPermissions(activity, *autoCoefPermissions)) {
			activity.openTutorialOne()
		} else {
			ActivityCompat.requestPermissions(activity, autoCoefPermissions,
					2)
		}
	}

	/**
	 * Uses request code 3, paired with the openTutorialTwo branch.
	 */
	@JvmStatic
	fun startManualCoefTutorialWithPermissionCheck(activity: IntroTutorialSelectionActivity) {
   //Check if permissions have been granted
    if (PermissionUtils.hasSelfPermissions(activity, *manualCoefPermissions)) {
			activity.openTutorialTwo()
		} else {
			ActivityCompat.requestPermissions(activity, manualCoefPermissions,
					3)
		}
	}

	/**
	 * Uses request code 4, paired with the openTutorialThree branch.
	 */
	@JvmStatic
	fun startShortTutorialWithPermissionCheck(activity: IntroTutorialSelectionActivity) {
   //Check if permissions have been granted
    if (PermissionUtils.hasSelfPermissions(activity, *shortPermissions)) {
			activity.openTutorialThree()
		} else {
			ActivityCompat.requestPermissions(activity, shortPermissions,
					4)
		}
	}
}
