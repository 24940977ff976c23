/*
 * Downloads custom field definitions from the API and saves them, but only when the CUSTOM_FIELDS
 * feature is enabled. run sends a GET to /custom_fields and parses the body only when the status
 * is 200, then hands the list to AssortmentLoader.saveCustomFields. A failed request or an
 * unreadable body saves nothing. An error inside one entry is reported and only that entry is
 * skipped.
 */
package ee.almemex.sync

import android.content.Context
import ee.almemex.db.AssortmentLoader
import ee.almemex.inject.Injector
import ee.almemex.models.CustomField
import ee.almemex.models.SelectionValue
import ee.almemex.util.BugsnagReporter
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection.HTTP_OK

class CustomFieldsSync(private val context: Context) : Runnable {

    override fun run() {
        if (!FeatureRegistry.isFeatureEnabled(CoreFeature.CUSTOM_FIELDS)) {
            return
        }

        val injector = Injector.component()
        val api = injector.apiUrl
        val customFieldsResponse = ApiClient()
                .send(context, api, "/custom_fields", ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true)

        // Stays null unless a 200 body parsed. Null skips the save, while an empty "data" array
        // gives an empty list that is still saved.
        var customFields: List<CustomField>? = null
        if (customFieldsResponse.isSuccessful) {
            if (customFieldsResponse.statusCode == HTTP_OK) {
                try {
                    val responseBodyString = customFieldsResponse.body
                    customFields = parseCustomFields(responseBodyString)
                } catch (e: RuntimeException) {
                    BugsnagReporter.logExceptionWithMessage(e)
                } catch (e: JSONException) {
                    BugsnagReporter.logExceptionWithMessage(e)
                }

            }
        }
        if (customFields != null) {
            Injector.component().profileRepository()
                    .let { AssortmentLoader(context, it) }
                    .saveCustomFields(customFields)
        }
    }

    private fun parseCustomFields(response: String): List<CustomField> {
        // The body must be an object holding a "data" array; anything else throws to run.
        val data = JSONObject(response).getJSONArray("data")

        val customFields = mutableListOf<CustomField>()
        var customField: CustomField
        for (i in 0 until data.length()) {
            try {
                val entry = data.getJSONObject(i)
                customField = parseCustomField(entry)
                customFields.add(customField)
            } catch (e: RuntimeException) {
                BugsnagReporter.logExceptionWithMessage(e)
            } catch (e: JSONException) {
                BugsnagReporter.logExceptionWithMessage(e)
            }
        }
        return customFields
    }

    @Throws(JSONException::class)
    private fun parseCustomField(entry: JSONObject): CustomField {
        val key = entry.getString("key")
        val name = entry.getString("name")
        val archived = entry.getBoolean("archived")
        // Any other type string throws IllegalArgumentException, which parseCustomFields catches
        // as a RuntimeException.
        val dataType = when (entry.getString("data_type")) {
            "string" -> 3
            "integer" -> 4
            "decimal" -> 5
            "boolean" -> 2
            "date" -> 6
            "datetime" -> 7
            else -> throw IllegalArgumentException("Illegal data type: " + entry.getString("data_type"))
        }
        // The "possible_values" array is required. An empty array yields null rather than an empty
        // list, and a missing key throws and drops the field.
        val possibleValues = if (entry.getJSONArray("possible_values").length() > 0) {
            parsePossibleValues(entry.getJSONArray("possible_values"))
        } else null

        return CustomField(key, name, dataType, archived, possibleValues)
    }

    @Throws(JSONException::class)
    private fun parsePossibleValues(data: JSONArray): List<SelectionValue> {
        val result = mutableListOf<SelectionValue>()
        // A bad value here fails the whole field, unlike entries in parseCustomFields.
        for (i in 0 until data.length()) {
            val entry = data.getJSONObject(i)
            val selectionValue = parsePossibleValue(entry)
            result.add(selectionValue)
        }
        return result
    }

    @Throws(JSONException::class)
    private fun parsePossibleValue(data: JSONObject): SelectionValue {
        val value = data.getString("value")
        val rank = data.getInt("rank")
        val archived = data.getBoolean("archived")
        return SelectionValue(value, rank, archived)
    }
}
