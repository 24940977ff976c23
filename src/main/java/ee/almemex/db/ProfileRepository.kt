package ee.almemex.db

import android.content.Context
import ee.almemex.R.string as StringIds
import ee.almemex.models.Batch

/**
 * The lazy cache calls loadProfiles once, on first access. If no profile matches, the name is the
 * localized profile string followed by the id, such as "… 7".
 */
abstract class ProfileRepository(protected val context: Context) {
	private val cachedProfiles by lazy { loadProfiles() }

	fun findProfile(id: Int) = cachedProfiles.firstOrNull { it.id == id }
	fun getProfiles() = cachedProfiles

	fun getProfileName(profileId: Int) =
			findProfile(profileId)?.name
			?: "${context.getString(StringIds.profile)} $profileId"

	protected abstract fun loadProfiles(): List<Batch>
}
