/*
 * Uploads one stored measurement to the API and reports through its Boolean result whether the
 * upload succeeded. call loads the row by id and stops early if the row is already uploaded or the
 * account has no auth token. Otherwise it serializes the row with toJson, sends it through
 * buildRequest and passes the response to handleResponse, which writes the server id and the
 * uploaded flag back through the content provider. A failed response or any exception instead
 * increments the stored attempt counter. The measurement field is set at the start of call and
 * read by every helper, so the helpers may only run after that point.
 */
package ee.almemex.api.upload

import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns
import com.bugsnag.android.Bugsnag
import ee.almemex.db.DatabaseException
import ee.almemex.db.MyContentProvider
import ee.almemex.inject.Injector
import ee.almemex.models.Measurement
import ee.almemex.models.isTypeDensity
import ee.almemex.models.isTypeManual
import ee.almemex.sync.ApiClient
import ee.almemex.sync.HelloRequestTask
import ee.almemex.sync.HttpResponse
import ee.almemex.util.AnalyticsEvents
import ee.almemex.util.AppLog
import ee.almemex.util.PictureFiles
import ee.almemex.util.PreferencesProvider
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_OK
import java.util.concurrent.Callable

class MeasurementUploadTask(private val context: Context, private val measurementId: Int) : Callable<Boolean> {

    /**
     * Assigned once in call before any helper reads it; touching it before call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var measurement: Measurement

    override fun call(): Boolean {
        val appComponent = Injector.component()
        val dao = appComponent.measurementStore()

        // A database failure returns false without touching the attempt counter, since there is no
        // row to update.
        measurement = try {
            dao.get(measurementId)
        } catch (e: DatabaseException) {
            e.printStackTrace()
            return false
        }

        AnalyticsEvents.trackUploadMeasurement(measurement.toString())

        // Returns false, so UploadLoop counts an already uploaded row as a failure and queues it
        // for retry.
        if (measurement.uploaded == 1) {
            return false
        }

        // A null account id throws here, outside the try below, so the exception leaves call
        // instead of being reported to Bugsnag.
        val preferences = PreferencesProvider.accessor.getPreferencesById(context, measurement.accountId!!)
        val authToken = preferences.getString("auth_token", null)

        // A missing token returns false without counting an attempt.
        if (authToken.isNullOrEmpty()) {
            AppLog.logError("Auth token missing")
            return false
        }

        try {
            val measurementAsJSON = toJson(context, measurement)

            val response = buildRequest(authToken, measurementAsJSON)

            // The follow-up sync runs inside the try, so if it throws after the row is marked
            // uploaded, the attempt counter is still incremented and call returns false.
            if (handleResponse(response)) {
                runFollowUpSync()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Bugsnag.notify(e)
        }
        // Reached when the response was rejected or any step above threw.
        markUploadAttempt()
        return false
    }

    @Throws(JSONException::class)
    private fun buildRequest(authToken: String, measurementAsJSON: String): HttpResponse {
        val apiMeasurementId = measurement.apiMeasurementId
        // With no server id yet the measurement is created with POST; otherwise the existing
        // server record is updated with PATCH using that id.
        val isNewMeasurement = apiMeasurementId == null
        // Density and manual measurements go to the basic endpoint; all other types go to the
        // general one.
        val isBasicMeasurement = measurement.isTypeDensity || measurement.isTypeManual

        val id = apiMeasurementId?.toString()
        val pictureFilePath = PictureFiles.getPictureFilePath(context, measurement)

        val apiUrl = Injector.component().apiUrl
        val relativeUrl = if (isBasicMeasurement) {
            "/basic_measurements"
        } else {
            "/measurements"
        }
        val httpMethod = if (isNewMeasurement) {
            ApiClient.HttpMethod.POST
        } else {
            ApiClient.HttpMethod.PATCH
        }
        return ApiClient().uploadMeasurement(
            context,
            apiUrl,
            relativeUrl,
            httpMethod,
            measurementAsJSON,
            pictureFilePath,
            measurement.pictureName,
            id,
            authToken)
    }

    @Throws(JSONException::class)
    private fun handleResponse(response: HttpResponse): Boolean {
        // Requires both the success flag and a status of 200 or 201. The body must be a JSON
        // object with an integer "id", otherwise a JSONException reaches the catch in call.
        if (response.isSuccessful && response.isStatusIn(HTTP_OK, HTTP_CREATED)) {
            val json = JSONObject(response.body)
            val apiId = json.getInt("id")
            // The server id is written before the uploaded flag.
            storeApiId(apiId)
            markUploaded()
            return true
        }
        return false
    }

    private fun storeApiId(apiMeasurementId: Int) {
        // This update matches on _ID alone, while the two updates below also require date_measured
        // to match.
        context.contentResolver.update(
            MyContentProvider.measurementUri,
            ContentValues().apply {
                put("api_measurement_id", apiMeasurementId)
            },
            "${BaseColumns._ID}=${measurement.measurementId}",
            null
        )
    }

    private fun markUploadAttempt() {
        // A null count is treated as 0, so the first failed attempt stores 1.
        val attempts = (measurement.uploadAttempts ?: 0) + 1
        context.contentResolver.update(
            MyContentProvider.measurementUri,
            ContentValues().apply {
                put("upload_attempts", attempts)
            },
            "${BaseColumns._ID}=${measurement.measurementId} AND date_measured=${measurement.dateMeasured}",
            null
        )
    }

    private fun markUploaded() {
        context.contentResolver.update(
            MyContentProvider.measurementUri,
            ContentValues().apply {
                put("uploaded", 1)
            },
            "${BaseColumns._ID}=${measurement.measurementId} AND date_measured=${measurement.dateMeasured}",
            null
        )
    }

    private fun runFollowUpSync() {
        // Runs synchronously, so call returns only after the follow-up request finishes.
        HelloRequestTask(context).run()
    }
}
