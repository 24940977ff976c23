/*
 * Declares storage for profiles keyed by an Int id, with a stored current id. Implementations
 * provide lookup by id, the list of ids, the current-id getter and setter, and insert, update and
 * delete operations. getProfiles and getCurrentProfile are built only from those lookups.
 */
package ee.almemex.util

import android.content.Context
import ee.almemex.models.Record

interface ProfileRepository {

    fun getProfile(context: Context, id: Int): Record

    fun getProfileIds(context: Context): List<Int>

    fun getProfiles(context: Context): List<Record> {
        // Makes one getProfile call per id and keeps the order of the ids.
        return getProfileIds(context).map { id -> getProfile(context, id) }
    }

    fun getCurrentProfile(context: Context): Record? {
        // Resolves the current id first, then loads that profile by id.
        return getProfile(context, getCurrentId(context))
    }

    fun getCurrentId(context: Context): Int

    fun setCurrentId(context: Context, id: Int)

    fun insertProfile(
        context: Context,
        username: String?,
        toleranceYPositive: String?,
        toleranceYNegative: String?,
        toleranceXPositive: String?,
        label: Boolean
    ): Int

    fun updateProfile(context: Context, username: String?, toleranceYPositive: String?, toleranceYNegative: String?,
                      toleranceXPositive: String?, label: Boolean, identifier: String?): Int
    fun deleteProfile(context: Context, id: Int)
    fun deleteAll(context: Context)
}
