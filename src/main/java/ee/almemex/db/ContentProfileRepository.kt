/*
 * Loads the current account's diameter profiles from the content provider, and ProfileRepository
 * caches the result. loadProfiles filters profiles by the id that accountManager reports.
 * readProfiles builds the Batch objects and sorts them by name. attachCharacteristics then adds to
 * each profile the assortment values whose profile id matches.
 */
package ee.almemex.db

import android.content.Context
import android.database.Cursor
import android.util.Pair
import ee.almemex.util.ProfileRepository as AccountManager
import ee.almemex.models.Batch

class ContentProfileRepository(
	context: Context,
	private val accountManager: AccountManager
): ProfileRepository(context) {
	private fun readProfiles(cursor: Cursor): List<Batch> {
		val profiles = mutableListOf<Batch>()
		while (cursor.moveToNext()) {
			val profile = Batch()
			profile.id = cursor.getInt(0)
			profile.name = cursor.getString(1)
			// When the column is NULL, total keeps the Batch default.
			if (!cursor.isNull(2))
				profile.total = cursor.getInt(2)
			profiles += profile
		}
		profiles.sortWith(NameComparator)
		return profiles
	}

	/**
	 * Reads the whole profile-assortment table without an account filter, and rows whose profile
	 * id matches no loaded profile are ignored.
	 */
	private fun attachCharacteristics(profiles: List<Batch>) {
		val cursor = context.getContentResolver().query(
			MyContentProvider.tableDiameterProfilesAssortmentsValuesUri,
			MeasurementDatabaseHelper.DIAMETER_PROFILE_ASSORTMENT_COLUMNS, null, null,
			"diameter_profile_id"
		)
		val characteristics = mutableListOf<Pair<Int, Int>>()
		while (cursor!!.moveToNext()) {
			val profileId = cursor.getInt(1)
			val characteristic = cursor.getInt(2)
			characteristics += Pair(profileId, characteristic)
		}
		cursor.close()
		for (profile in profiles) {
			for (characteristic in characteristics) {
				if (characteristic.first == profile.id)
					profile.addValue(characteristic.second)
			}
		}
	}

	override fun loadProfiles(): List<Batch> {
		val where =
			"account_id=${accountManager.getCurrentId(context)}"
		val cursor = context.getContentResolver().query(
			MyContentProvider.tableDiameterProfilesUri,
			MeasurementDatabaseHelper.DIAMETER_PROFILE_COLUMNS,
			where, null,
			"_id"
		)
		val profiles = readProfiles(cursor!!)
		attachCharacteristics(profiles)
		cursor.close()
		return profiles
	}

	private object NameComparator: Comparator<Batch> {
		/**
		 * The comparison ignores case, so "alpha" sorts before "Beta".
		 */
		override fun compare(a: Batch, b: Batch) = a.name.compareTo(b.name, ignoreCase = true)
	}
}
