/*
 * Runs version-gated upgrade steps. It reads the stored app version, runs each step whose
 * threshold is above it, then stores the current version code.
 */
@file:JvmName("AppUpgrader")

package ee.almemex.migration

import android.content.Context
import android.content.SharedPreferences
import ee.almemex.util.DeviceUtils
import ee.almemex.util.PreferencesProvider

fun upgradeAppData(context: Context) {
	val pref = PreferencesProvider.getDefaultPreferences(context)
	val versionCode = pref.getInt("app_version", 0)
	val newestCode = DeviceUtils.getVersionCode(context)

	// A fresh install reads version 0, so every step runs. For example, a stored 311 skips only
	// the storage step.
	if (versionCode < 311) {
		migrateScopedStorage(context)
	}

	if (versionCode < 312) {
		enableRenameNotice(context, pref)
	}

	pref.edit()
			.putInt("app_version", newestCode)
			.remove("app_version_server")
			.apply()
}

private fun migrateScopedStorage(context: Context) {
	ScopedStorageMigration.markMigrationRequired(context)
}

private fun enableRenameNotice(context: Context, pref: SharedPreferences) {
	val regCompleted = pref.getBoolean("registration_completed", false)
	if (regCompleted) {
		RenameNoticeHelper(context).setRenameNoticeShown(true)
	}
}
