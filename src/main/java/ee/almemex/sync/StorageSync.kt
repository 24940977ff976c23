/*
 * Runs as a Runnable that fetches the account's storage list from the API and mirrors it into the
 * local storages table. run sends a GET to /storages, parses the body, and hands the result to
 * syncStorages. syncStorages loads the local rows, moves picture directories for renamed storages,
 * inserts every remote storage, and finally hides local storages the server no longer lists. Parse
 * errors end the run after being reported, while batch failures are reported and do not stop the
 * later steps.
 */
package ee.almemex.sync

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ee.almemex.constants.SupportedFormats
import ee.almemex.db.MeasurementDatabaseHelper
import ee.almemex.db.MyContentProvider
import ee.almemex.inject.Injector
import ee.almemex.models.Storage
import ee.almemex.util.FileUtils
import ee.almemex.util.PictureFiles
import ee.almemex.util.BugsnagReporter.reportThrowable as reportError
import java.io.File
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Account storage catalog synchronization.
 *
 * Storage identity is the id. This class pulls the `/storages` list and
 * reconciles it with the local DB:
 *
 *   * storages the server no longer lists are kept locally but hidden;
 *   * storages the server renamed get their on-disk directories moved.
 */
class StorageSync(
    private val context: Context,
) : Runnable {
    /**
     * Read once when the object is built, so a run after an account switch still queries and
     * writes with this id.
     */
    private val accountId: Int = Injector.component().profileRepository().getCurrentId(context)

    override fun run() {
        val response =
            ApiClient().send(
                context,
                Injector.component().apiUrl,
                "/storages",
                ApiClient.HttpMethod.GET,
                ApiClient.RequestKind.SYNC,
                null,
                true,
            )
        // Only a successful response with status 200 is processed; any other status leaves the
        // local table untouched.
        if (response.isSuccessful && response.statusCode == HttpURLConnection.HTTP_OK) {
            val storages =
                try {
                    parseStorages(response.body)
                } catch (error: JSONException) {
                    // parseStorages has already reported the error, so the run stops here without
                    // touching the database.
                    return
                }
            syncStorages(storages)
        }
    }

    private fun readStorages(cursor: Cursor): Map<Int, Storage> =
        buildMap {
            // Rewinding to before the first row lets the loop read every row even if the cursor
            // was moved earlier.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val storage = Storage()
                storage.setStorageId(cursor.getInt(0))
                storage.name = cursor.getString(1)
                storage.serialNumber = cursor.getString(2)
                storage.location = cursor.getString(3)
                storage.length = cursor.getDouble(4)
                storage.width = cursor.getDouble(5)
                // Indices 6 and 7 are not read; index 8 is the only column read beyond the first
                // six.
                storage.hidden = cursor.getInt(8)
                put(storage.id, storage)
            }
        }

    /**
     * Entries whose storage_state is "Finished" are dropped. If a JSONException occurs, the error
     * is reported and rethrown, so no partial list is returned.
     */
    private fun parseStorages(json: String): List<Storage> =
        buildList {
            try {
                val root = JSONArray(json)
                for (i in 0 until root.length()) {
                    val entry = root.getJSONObject(i)
                    // getString throws JSONException when storage_state is missing, which aborts
                    // the whole parse instead of skipping that entry.
                    if (entry.getString("storage_state") != "Finished") {
                        // Missing or null latitude and longitude become 0.0, whereas a missing id
                        // or name throws.
                        add(
                            Storage(
                                entry.getInt("id"),
                                entry.getString("name"),
                                entry.getDoubleOrDefault("latitude", 0.0),
                                entry.getDoubleOrDefault("longitude", 0.0),
                                false,
                            ),
                        )
                    }
                }
            } catch (error: JSONException) {
                reportError(error)
                throw error
            }
        }

    /**
     * Returns the fallback when the key is absent or holds JSON null; a non-numeric value still
     * makes getDouble throw.
     */
    private fun JSONObject.getDoubleOrDefault(
        name: String,
        fallback: Double,
    ): Double = if (has(name) && !isNull(name)) getDouble(name) else fallback

    private fun insertStorages(storages: List<Storage>): ArrayList<ContentProviderOperation> {
        val operations =
            ArrayList(
                storages.map { storage ->
                    ContentProviderOperation
                        .newInsert(MyContentProvider.storagesUri)
                        .withValues(storageContentValues(storage))
                        .build()
                },
            )
        // A failed batch is reported and swallowed; the operations list is returned either way,
        // and syncStorages ignores it.
        try {
            context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, operations)
        } catch (error: Exception) {
            reportError(error)
        }
        return operations
    }

    private fun loadStorages(): Map<Int, Storage> {
        // Rows come from this account's storages in ascending id order; a null cursor makes the
        // non-null assertion below throw.
        val query =
            context.contentResolver.query(
                MyContentProvider.storagesUri,
                MeasurementDatabaseHelper.STORAGE_COLUMNS,
                "account_id=$accountId",
                null,
                "_id ASC",
            )
        return readStorages(query!!).also { query.close() }
    }

    /**
     * Moves the directories of every storage whose name changed to the
     * paths for the name the server now reports.
     */
    private fun renameStorageFiles(
        remote: List<Storage>,
        local: Map<Int, Storage>,
    ) {
        // Only storages present on both sides with differing names count; for example, local id 5
        // named A and remote id 5 named B qualifies.
        val renamed = remote.filter { it.id in local }.filterNot { it.name == local.getValue(it.id).name }
        for (remoteStorage in renamed) {
            val localStorage = local.getValue(remoteStorage.id)
            for (format in SupportedFormats.FORMATS) {
                val oldDir = PictureFiles.getMeasurementDir(context, format, localStorage)
                // The stored directory is moved only when the measurement directory for that
                // format exists; formats without one are left alone.
                if (File(oldDir).exists()) {
                    FileUtils.moveDirectory(oldDir, PictureFiles.getMeasurementDir(context, format, remoteStorage))
                    FileUtils.moveDirectory(
                        PictureFiles.getStoredMeasurementDir(context, format, localStorage),
                        PictureFiles.getStoredMeasurementDir(context, format, remoteStorage),
                    )
                }
            }
        }
    }

    /**
     * The latitude and longitude columns take storage.length and storage.width, the same fields
     * that readStorages fills from indices 4 and 5.
     */
    private fun storageContentValues(storage: Storage): ContentValues =
        ContentValues().apply {
            put("_id", storage.id)
            put("account_id", accountId)
            put("name", storage.name)
            put("cadastral_unit", storage.serialNumber)
            put("contract_id", storage.location)
            put("latitude", storage.length)
            put("longitude", storage.width)
            put("last_modified", storage.timestamp)
            put("total_volume", storage.fillLevel)
            put("hidden", storage.hidden)
        }

    private fun syncStorages(remote: List<Storage>) {
        // Local rows must be read before insertStorages writes the remote data, because the old
        // names and hidden flags drive the renaming and hiding steps.
        val local = loadStorages()
        renameStorageFiles(remote, local)
        insertStorages(remote)

        // Storages no longer listed by the server are hidden rather than deleted.
        val remoteIds = remote.associateBy { it.id }
        // Only visible local storages missing from the response are hidden; for example, local ids
        // 1, 2 and 3 against remote ids 1 and 3 hide id 2. Because parseStorages drops Finished
        // entries, a storage that turns Finished is hidden here too.
        val goneLocally =
            local.values
                .filter { !it.isHidden }
                .filter { it.id !in remoteIds }
        val hideOperations =
            goneLocally.map { storage ->
                val values = ContentValues().apply { put("hidden", 1) }
                ContentProviderOperation
                    .newUpdate(MyContentProvider.storagesUri)
                    .withValues(values)
                    .withSelection("_id = ?", arrayOf(storage.id.toString()))
                    .build()
            }
        // An empty list still calls applyBatch, and failures are reported without being rethrown.
        try {
            context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, ArrayList(hideOperations))
        } catch (error: Exception) {
            reportError(error)
        }
    }
}
