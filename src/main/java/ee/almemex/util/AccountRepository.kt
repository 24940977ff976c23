/*
 * Manages user accounts kept in SharedPreferences through an AccountPrefsProvider. The app prefs
 * hold the id list under "accounts" and the selected id under "current_account". Each account also
 * has its own prefs file with a token, an email, names and flags. Creating, inserting or selecting
 * an account rewrites these prefs and then clears the StorageRepository, WoodTypeRepository and
 * WoodQualityRepository instances. Deleting an account empties its prefs files, removes its rows
 * through raw SQL and the content provider, and drops its id from the list.
 */
package ee.almemex.util

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException
import com.bugsnag.android.Bugsnag
import ee.almemex.db.MeasurementDatabaseHelper
import ee.almemex.db.MyContentProvider
import ee.almemex.models.Record
import ee.almemex.repo.StorageRepository
import ee.almemex.repo.WoodQualityRepository
import ee.almemex.repo.WoodTypeRepository
import ee.almemex.util.writeIntList as putIntList

class AccountRepository constructor(private val prefsBase: AccountPrefsProvider) : ProfileRepository {

    /**
     * Every create, insert and delete path rewrites this list as a whole.
     */
    override fun getProfileIds(context: Context): List<Int> = readIntList(prefsBase.getAppPrefs(context), "accounts")

    /**
     * Record fields carry the stored strings: number is the id, title the auth token, note the
     * email, and userName and companyName the user and company names. A missing key gives
     * null.
     */
    override fun getProfile(context: Context, accountId: Int): Record {
        val sp = prefsBase.getAccountPrefs(context, accountId)
        return Record().apply {
            number = accountId
            title = sp.getString("auth_token", null)
            note = sp.getString("email", null)
            userName = sp.getString("user_name", null)
            companyName = sp.getString("company_name", null)
        }
    }

    override fun getCurrentId(context: Context): Int {
        val sp = prefsBase.getAppPrefs(context)
        BugsnagReporter.ensure(sp.contains("current_account"), "No account set")
        // When the key is absent, getInt falls back to 0, the id that updateProfile and the
        // tutorial account use.
        return sp.getInt("current_account", 0)
    }

    override fun setCurrentId(context: Context, accountId: Int) {
        val sp = prefsBase.getAppPrefs(context)
        // check throws IllegalStateException for an id missing from the account list, so only
        // listed accounts can become current.
        check(readIntList(sp, "accounts").contains(accountId))
        sp.edit().putInt("current_account", accountId).commit()
        notifyAccountsChanged()
    }

    override fun deleteAll(context: Context) {
        // Falls back to a tutorial account while no account has been selected yet
        if (!prefsBase.getAppPrefs(context).contains("current_account")) {
            // apply updates the in-memory prefs at once, so the check in setCurrentId already sees
            // 0 in the new list [0].
            val tutorialAccountId = createTutorialAccount(context)
            setCurrentId(context, tutorialAccountId)
        }
    }

    /**
     * Creates the first real account, always with id 0, and replaces the account list with [0].
     * The checks expect at most one existing account, the tutorial account 0. Its prefs file is
     * then written over key by key.
     */
    override fun updateProfile(
            context: Context,
            authToken: String?,
            email: String?,
            userName: String?,
            companyName: String?,
            isNew: Boolean,
            country: String?
    ): Int {
        val profileIds = getProfileIds(context)
        BugsnagReporter.ensure(profileIds.size <= 1, "Trying to create first account, but multiple accounts already exist")

        if (profileIds.size == 1) {
            val id = profileIds.first()
            BugsnagReporter.ensure(id == 0, "Trying to create first account, but an account with non-default id already exists")
            BugsnagReporter.ensure(prefsBase.getAccountPrefs(context, id).getBoolean("is_tutorial_account", false),
                    "Trying to create first account, but a non-tutorial account already exists")
        }

        val profileId = 0

        val editor = prefsBase.getAppPrefs(context).edit()
        putIntList(editor, "accounts", listOf(profileId))
        // A null country leaves any earlier reg_country value in place.
        if (country != null) {
            editor.putString("reg_country", country)
        }
        editor.apply()

        prefsBase.getAccountPrefs(context, profileId).edit().apply {
            putBoolean("registered_as_new_account", isNew)
            putBoolean("is_personal", isNew)
            putString("auth_token", authToken)
            putString("email",email)
            putString("user_name",userName)
            putString("company_name",companyName)
            putInt("registration_version_code", DeviceUtils.getVersionCode(context))
        }.apply()

        if (isNew) {
            ImageQuota.setRemainingImagesForAccount(context, 10, profileId)
        }

        notifyAccountsChanged()

        return profileId
    }

    /**
     * Empties both prefs files of the account, deletes its data, then removes its id from the
     * list. current_account is left unchanged even if it held this id, and the repository caches
     * are not cleared here.
     */
    override fun deleteProfile(context: Context, accountId: Int) {
        prefsBase.getAccountPrefs(context, accountId).edit().clear().apply()
        prefsBase.getFeaturePrefs(context, accountId).edit().clear().apply()

        clearAccountData(context, accountId)

        val newAccounts = getProfileIds(context).filter { it != accountId }
        val editor = prefsBase.getAppPrefs(context).edit()
        putIntList(editor, "accounts", newAccounts)
        editor.apply()
    }

    override fun insertProfile(
            context: Context,
            authToken: String?,
            email: String?,
            userName: String?,
            companyName: String?,
            isNew: Boolean
    ): Int {
        val profileIds = getProfileIds(context)
        // Unlike updateProfile, this appends a new id next to the existing ones instead of using
        // 0.
        val newProfileId = nextAccountId(profileIds)
        val editor = prefsBase.getAppPrefs(context).edit()
        putIntList(editor, "accounts", profileIds + newProfileId)
        editor.apply()

        prefsBase.getAccountPrefs(context, newProfileId).edit()
                .putBoolean("registered_as_new_account", isNew)
                .putBoolean("is_personal", isNew)
                .putString("auth_token", authToken)
                .putString("email", email)
                .putString("user_name", userName)
                .putString("company_name", companyName)
                .putInt("registration_version_code", DeviceUtils.getVersionCode(context))
                .apply()

        notifyAccountsChanged()

        return newProfileId
    }

    /**
     * Ids [0, 2] give 3, and an empty list gives 0. Gaps below the maximum are never reused.
     */
    private fun nextAccountId(profileIds: List<Int>): Int = if (profileIds.isEmpty()) 0 else (profileIds.maxOrNull()!! + 1)

    /**
     * Replaces the whole account list with [0], dropping any other ids. It then marks account 0 as
     * a personal tutorial account with no token or email.
     */
    private fun createTutorialAccount(context: Context): Int {
        val accountId = 0
        val editor = prefsBase.getAppPrefs(context).edit()
        putIntList(editor, "accounts", listOf(accountId))
        editor.apply()

        prefsBase.getAccountPrefs(context, 0).edit()
                .putBoolean("is_personal", true)
                .putBoolean("is_tutorial_account", true)
                .putInt("registration_version_code", DeviceUtils.getVersionCode(context))
                .apply()

        return accountId
    }

    /**
     * Raw SQL deletes run first in their own transaction. Then one batch deletes this account's
     * rows from six provider tables. Batch failures are reported to Bugsnag and printed but not
     * rethrown, so deleteProfile goes on to update the list.
     */
    private fun clearAccountData(context: Context, accountId: Int) {
        runAccountDeleteSql(context, accountId)
        val operations = mutableListOf<ContentProviderOperation>().apply {
            add(buildDeleteOperation(MyContentProvider.measurementUri, accountId))
            add(buildDeleteOperation(MyContentProvider.cullTypeUri, accountId))
            add(buildDeleteOperation(MyContentProvider.storagesUri, accountId))
            add(buildDeleteOperation(MyContentProvider.woodTypeUri, accountId))
            add(buildDeleteOperation(MyContentProvider.woodQualityUri, accountId))
            add(buildDeleteOperation(MyContentProvider.woodCharacteristicUri, accountId))
        }
        try {
            context.contentResolver.applyBatch("ee.almemex.AlmeMex", ArrayList(operations))
        } catch (e: RemoteException) {
            Bugsnag.notify(e)
            e.printStackTrace()
        } catch (e: OperationApplicationException) {
            Bugsnag.notify(e)
            e.printStackTrace()
        }
    }

    private fun buildDeleteOperation(contentUri: Uri, accountId: Int): ContentProviderOperation {
        // The id is written into the selection text with no selection args. Because it is an Int,
        // the text is always a plain number, for example account_id = 3.
        return ContentProviderOperation.newDelete(contentUri)
                .withSelection("account_id = $accountId", null)
                .build()
    }

    private fun runAccountDeleteSql(context: Context, accountId: Int) {
        val helper = MeasurementDatabaseHelper(context)
        val db = helper.writableDatabase
        val statements = MeasurementDatabaseHelper.buildDeleteStatements(accountId)

        // Without setTransactionSuccessful, endTransaction rolls back, so the statements apply all
        // together or not at all. The helper is closed in either case.
        db.beginTransaction()
        try {
            statements.forEach { statement -> db.execSQL(statement) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            helper.close()
        }
    }

    /**
     * Called by setCurrentId, updateProfile and insertProfile after they change the account prefs.
     */
    private fun notifyAccountsChanged() {
        StorageRepository.clearInstance()
        WoodTypeRepository.clearInstance()
        WoodQualityRepository.clearInstance()
    }
}
