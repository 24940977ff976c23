/*
 * Moves the user's results data into the app storage root on a worker thread and rewrites each
 * measurement's stored drive path to match. The companion object manages the preference flags:
 * markMigrationRequired raises the required flag, and isMigrationPending combines that flag with
 * the completed flag and an attempt counter. start raises the counter, moves result files,
 * migrates measurements with progress reports, removes empty folders and then marks completion.
 */
package ee.almemex.migration

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import ee.almemex.db.MeasurementStore
import ee.almemex.inject.Injector
import ee.almemex.models.Measurement
import ee.almemex.models.Storage
import ee.almemex.repo.StorageRepository
import ee.almemex.util.DeviceUtils
import ee.almemex.util.FileUtils
import ee.almemex.util.PictureFiles
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.StoragePaths
import ee.almemex.util.BugsnagReporter.logExceptionWithMessage
import java.io.File

/**
 * Moves pictures and result files from the legacy TimberResults folder into the app folder
 * and updates the stored measurement paths. Companion helpers decide if/when migration is required.
 */
class ScopedStorageMigration(private val context: Context, private val listener: MigrationListener?) {
	private val appStore: StorageRepository = StorageRepository.getInstance(context)
	private val measurementDao: MeasurementStore = Injector.component().measurementStore()
	private val resultsFolder: File = File(Environment.getExternalStorageDirectory(), "/TimberResults")

	/**
	 * Both callbacks are posted through DeviceUtils.runOnMainThread from the worker thread started
	 * in start.
	 */
	interface MigrationListener {
		fun onMigrationProgress(current: Int, total: Int)
		fun onMigrationFinished()
	}

	// Deletes the folder only when every child is a folder that could be deleted too.
	private fun deleteFolderTree(file: File): Boolean {
		var rootFolderRemoved = false

		if (file.exists()) {
			// listFiles returns null for a non-folder or on an I/O error; the folder is then
			// kept and reported as not removed.
			val fileList = file.listFiles() ?: return false

			var allChildrenRemoved = true
			for (child in fileList) {
				// A plain file counts as not deleted, so any file anywhere in the tree keeps its
				// folder and every ancestor folder.
				val deleted = if (child.isDirectory) deleteFolderTree(child) else false
				allChildrenRemoved = allChildrenRemoved && deleted
			}

			if (allChildrenRemoved) {
				file.delete()
				rootFolderRemoved = true
			}
		}

		return rootFolderRemoved
	}


	private fun getAppFolderPath(context: Context): String = StoragePaths.getStorageRoot(context)


	/**
	 * The counter rises before the worker starts, so a run that stops midway still counts toward
	 * the limit checked in isMigrationPending.
	 */
	private fun incrementAttemptCount() {
		val pref = PreferencesProvider.getDefaultPreferences(context)
		val value = pref.getInt("scoped_storage_migration_attempt_count", 0)
		pref.edit()
				.putInt("scoped_storage_migration_attempt_count", value + 1)
				.apply()
	}

	private fun migrateMeasurement(context: Context, measurement: Measurement) {
		// A null drive path is treated as the results folder, written with a trailing slash so the
		// comparison on the next line matches.
		if (measurement.drivePath == null) {
			measurement.drivePath = resultsFolder.absolutePath + "/"
		}
		val wasOldDrive = measurement.drivePath == resultsFolder.absolutePath + "/"
		val oldPicPath: String = PictureFiles.getPictureFilePath(context, measurement)
		val isPicExistingInOldPath: Boolean = File(oldPicPath).exists()

		// Measurements already on another drive, or whose picture file is missing, are left
		// unchanged and not saved.
		if (wasOldDrive && isPicExistingInOldPath) {
			// Move picture
			val newStorageFolder: String = getAppFolderPath(context)
			val storage: Storage? = measurement.storageId?.let { appStore.findById(it.toInt()) }
			val measurementFolder: String = PictureFiles.getMeasurementDirIn(context, measurement.groupId, storage, newStorageFolder)
			val newPicPath: String = PictureFiles.buildPictureFilePath(measurement, measurementFolder)
			try {
				FileUtils.moveFile(oldPicPath, newPicPath)
			} catch (e: Exception) {
				logExceptionWithMessage(e)
				// On a failed move, the error is logged and the measurement keeps its old path
				// unsaved. The loop then continues with the next measurement.
				return
			}

			// Set only after the picture was moved, so the stored path matches the picture.
			measurement.drivePath = newStorageFolder
			measurementDao.save(measurement, true)
		}
	}

	private fun migrateEachMeasurement() {
		val measurements = measurementDao.getMeasurements(false)
		for ((index, measurement) in measurements.withIndex()) {
			migrateMeasurement(context, measurement)

			// Progress is 1-based: with 5 measurements, the listener sees 1/5 through 5/5, one
			// call per measurement whether or not it moved.
			DeviceUtils.runOnMainThread { listener?.onMigrationProgress(index + 1, measurements.size) }
		}
	}

	private fun moveResultFiles() {
		val resultsFolder = resultsFolder
		val newFolder = StoragePaths.getStorageRoot(context)
		val fileList = resultsFolder.listFiles()
		//when no files it should return list of length 0
		if (fileList != null) for (oldFile in fileList) {
			val fileName = oldFile.name
			val newFile = File(newFolder, fileName)
			// A failed rename is only logged, along with whether each file exists. The file stays
			// in place, which also keeps the results folder from being deleted later.
			val status = oldFile.renameTo(newFile)
			if (!status) {
				val oldExists = oldFile.exists()
				val newExists = newFile.exists()
				val message = "Failed to move file from ${oldFile.absolutePath}(exists: $oldExists) to ${newFile.absolutePath}(exists: $newExists)"
				val ex = RuntimeException(message)
				logExceptionWithMessage(ex)
			}
		}
	}

	private fun markMigrationComplete() {
		PreferencesProvider.getDefaultPreferences(context).edit()
				.putBoolean("is_scoped_storage_migration_required", false)
				.putBoolean("is_scoped_storage_migration_completed", true)
				.apply()

		DeviceUtils.runOnMainThread { listener?.onMigrationFinished() }
	}

	// Result files are only moved when neither of the companion apps is installed.
	private fun hasNoLegacyFlags(): Boolean {
		val isIconOnFlagTxtEnabled: Boolean = DeviceUtils.isPackageInstalled(context, "ee.almeMexContainer")
		val isIconOnMainScreenEnabled: Boolean = DeviceUtils.isPackageInstalled(context, "ee.almemex.counter")
		return !isIconOnFlagTxtEnabled && !isIconOnMainScreenEnabled
	}

	fun start() {
		incrementAttemptCount()
		// Files and pictures are moved before the folder tree is pruned, and completion is marked
		// last, even when some moves failed.
		val thread = Thread {
			if (hasNoLegacyFlags()) {
				moveResultFiles()
			}
			migrateEachMeasurement()
			deleteFolderTree(resultsFolder)
			markMigrationComplete()
		}
		thread.start()
	}

	companion object {
		/**
		 * commit writes synchronously, so the flag is stored before this call returns.
		 */
		@SuppressLint("ApplySharedPref")
		fun markMigrationRequired(context: Context) {
			val pref = PreferencesProvider.getDefaultPreferences(context)
			val hasMeasurements = Injector.component().measurementStore().countMeasurements(false) > 0
			val doneBefore = pref.getBoolean("is_scoped_storage_migration_completed", false)
			// Nothing is flagged when there are no measurements or an earlier run completed, so
			// this method does not request a finished migration again.
			if (hasMeasurements && !doneBefore) {
				pref.edit()
						.putBoolean("is_scoped_storage_migration_required", true)
						.commit()
			}
		}

		fun hasManyMeasurements(): Boolean {
			return Injector.component().measurementStore().countMeasurements(false) > 4
		}

		fun isMigrationPending(context: Context): Boolean {
			val pref = PreferencesProvider.getDefaultPreferences(context)
			val isRequired: Boolean = pref.getBoolean("is_scoped_storage_migration_required", false)
			val isCompleted: Boolean = pref.getBoolean("is_scoped_storage_migration_completed", false)
			val attemptCount: Int = pref.getInt("scoped_storage_migration_attempt_count", 0)
			// Since start raises the counter first, this allows at most three starts: after the
			// third, attemptCount is 3 and pending turns false.
			val isSafeToRetryMore = attemptCount < 3
			return isRequired && !isCompleted && isSafeToRetryMore
		}
	}
}
