/*
 * Runs another app's measurement request as a chain of steps: check registration, sync, parse the
 * JSON input, validate, check permissions, check for an update, then measure. Each step either
 * finishes with an error or sets `step` to the next one and calls runCurrentStep again. The
 * permission, update and measuring steps open a child screen, and the chain picks up again in
 * onActivityResult. `measurement` and `step` are the only state the steps share, and both survive
 * activity recreation. On success the caller gets JSON and a picture URI; on failure it gets an
 * error code and message.
 */
package ee.almemex.integration

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import ee.almemex.BaseActivity
import ee.almemex.CaptureActivity
import ee.almemex.MeasurePictureActivity
import ee.almemex.RecommendUpdateActivity
import ee.almemex.RequestPermissionsActivity
import ee.almemex.calc.measure.MeasureMode
import ee.almemex.db.AssortmentLoader
import ee.almemex.db.DatabaseException
import ee.almemex.inject.Injector
import ee.almemex.models.CustomField
import ee.almemex.models.CustomFieldEntry
import ee.almemex.models.Measurement
import ee.almemex.models.Pile
import ee.almemex.models.isRefTypeManual
import ee.almemex.models.isTypeContour
import ee.almemex.models.isTypeDiameter
import ee.almemex.sync.SyncController
import ee.almemex.tutorial.TutorialManager
import ee.almemex.util.AppLog
import ee.almemex.util.BugsnagReporter
import ee.almemex.util.DeviceUtils
import ee.almemex.util.PictureFiles
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.Sha256Util
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Finishes in one of three ways: RESULT_OK with a "json_response" extra and the picture URI as
 * data, RESULT_CANCELED with no data, or RESULT_FIRST_USER with "error_code" and "error_message"
 * extras.
 */
class ApiActivity : BaseActivity() {
    /**
     * Alias for the activity, passed to preferences, stores, utilities and toasts.
     */
    private val context: Context = this

    /**
     * Null until parseInput sets it; VALIDATE_INPUT and MEASURE dereference it with !!, so they
     * must run after PARSE_INPUT.
     */
    private var measurement: Measurement? = null
    /**
     * Every step assigns the next value here before calling runCurrentStep, so this always names
     * the step to run or resume.
     */
    private var step: Step = Step.CHECK_REGISTRATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start runs the chain. After recreation the state is restored, and the
        // activity waits for the pending child result instead of running the current step, which
        // would launch the child screen a second time.
        if (savedInstanceState == null) {
            runCurrentStep()
        } else {
            restoreState(savedInstanceState)
        }
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // Reads back the same keys that onSaveInstanceState writes.
        val savedMeasurement: Measurement = savedInstanceState.getSerializable("measurement") as Measurement
        measurement = savedMeasurement

        val savedStep: Step = savedInstanceState.getSerializable("step") as Step
        step = savedStep
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("measurement", measurement)
        outState.putSerializable("step", step)
        super.onSaveInstanceState(outState)
    }

    /**
     * Turns each child result into one of four outcomes using flags, then acts on one of them in
     * this order: run the next step, return OK, return an error, cancel. A request code not
     * handled below sets no flag, so the activity stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle calls according to request code
        var shouldRunCurrentStep = false
        var shouldFinishWithError = false
        var shouldFinishWithResultOk = false
        var shouldFinishWithResultCanceled = false
        var responseData: Intent? = null
        var error: IntegrationError? = null
        // These request codes match the startActivityForResult calls: 0 is capture, 1 is edit, 2
        // is the update prompt and 3 is the permissions screen.
        if (requestCode == 3) {
            // Permissions request
            when (resultCode) {
                RESULT_OK -> {
                    // Once permissions are granted, the chain goes on to the update check without
                    // checking permissions again.
                    step = Step.CHECK_FOR_UPDATE
                    shouldRunCurrentStep = true
                }

                else -> {
                    shouldFinishWithError = true
                    error = IntegrationError.PermissionsDeniedError()
                }
            }
        } else if (requestCode == 0) {
            // New measurement; the capture screen reports success with result code 2
            when (resultCode) {
                2 -> shouldFinishWithResultOk = true
                else -> shouldFinishWithResultCanceled = true
            }
        } else if (requestCode == 1) {
            // Editing an existing measurement
            when (resultCode) {
                RESULT_OK -> shouldFinishWithResultOk = true
                else -> shouldFinishWithResultCanceled = true
            }
        } else if (requestCode == 2) {
            // Update recommendation; result code 1 means continue without updating
            when (resultCode) {
                1 -> {
                    // Choosing to continue skips updating and goes straight to measuring.
                    step = Step.MEASURE
                    shouldRunCurrentStep = true
                }

                else -> shouldFinishWithResultCanceled = true
            }
        }

        if (shouldFinishWithResultOk) {
            // Convert resulting measurement to JSON response
            val resultingMeasurement = data!!.getSerializableExtra("measurement") as Measurement
            // A null string means building the JSON failed, so the OK flag is cleared and the
            // error branch below handles the result instead.
            var jsonResponse = buildRequestJson(resultingMeasurement)
            if (jsonResponse == null) {
                shouldFinishWithError = true
                shouldFinishWithResultOk = false
                error = IntegrationError.InternalError()
            } else {
                // Create model with image & json content
                val photoUri: Uri =
                    DeviceUtils.getFileUriForPath(
                        context,
                        PictureFiles.getPictureFilePath(context, resultingMeasurement)
                    )
                responseData = Intent()
                responseData.putExtra("json_response", jsonResponse)
                // Attaches the measurement's picture as the result URI, and the flag gives the
                // caller read access to it.
                responseData.data = photoUri
                responseData.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }

        // An error set while building the JSON has already cleared the OK flag, so only the error
        // branch can fire.
        if (shouldRunCurrentStep) {
            runCurrentStep()
        } else if (shouldFinishWithResultOk) {
            setResult(RESULT_OK, responseData)
            finish()
        } else if (shouldFinishWithError) {
            finishWithError(error!!)
        } else if (shouldFinishWithResultCanceled) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Dispatches by enum name, so the order in which Step declares its values does not affect the
     * run order.
     */
    private fun runCurrentStep() {
        when (step) {
            Step.CHECK_REGISTRATION -> checkRegistration()
            Step.APP_STATE_AND_SYNC -> syncAppState()
            Step.PARSE_INPUT -> parseInput()
            Step.VALIDATE_INPUT -> validateInput()
            Step.CHECK_PERMISSIONS -> checkPermissions()
            Step.CHECK_FOR_UPDATE -> checkAppVersion()
            Step.MEASURE -> startMeasurement()
        }
    }

    private fun checkRegistration() {
        val prefs = PreferencesProvider.accessor.getDefaultPreferences(context)
        // A missing preference defaults to false and counts as unregistered.
        val registered = prefs.getBoolean("registration_completed", false)

        if (!registered) {
            finishWithError(IntegrationError.AccountNotRegisteredError())
            return
        }

        step = Step.APP_STATE_AND_SYNC
        runCurrentStep()
    }

    private fun syncAppState() {
        val tutorialManager = TutorialManager.getInstance(context)
        // Passes null to the tutorial manager's setCurrent before the chain continues.
        tutorialManager.setCurrent(null)

        val syncController = SyncController(context, false, false)
        // The chain moves on as soon as start() returns.
        syncController.start()

        step = Step.PARSE_INPUT
        runCurrentStep()
    }

    /**
     * Builds or loads the measurement from the "json_data" extra and applies each input field. Any
     * exception in here ends the flow through the catch blocks below, and the exception's message
     * becomes the error message.
     */
    private fun parseInput() {
        try {
            val jsonData = intent.getStringExtra("json_data")
            val json = JSONObject(jsonData)
            // The API key is left out of the log
            AppLog.logDebug("json_data: " + JSONObject(jsonData).apply { remove("api_key") })

            if (!json.has("api_key")) {
                val error = IntegrationError.ApiKeyMissingError()
                finishWithError(error)
                return
            }

            // The digest that Sha256Util returns for the supplied key must equal this fixed hex
            // string; otherwise the request is rejected.
            val apiKey = Sha256Util.sha256(json.getString("api_key"))
            if (apiKey != "45A4F591DC93645578D9EFA188136202E2DFA47EC524A4E154B65DCDA9C6B05C") {
                val error = IntegrationError.ApiKeyInvalidError()
                finishWithError(error)
                return
            }

            // A new measurement is created when "measurement_id" is absent or explicitly null;
            // otherwise the stored one is loaded by id.
            val creating = !json.has("measurement_id") || json.isNull("measurement_id")

            val measurement: Measurement
            if (creating) {
                measurement = Measurement.createFromContext(context)
            } else {
                val measurementStore = Injector.component().measurementStore()
                measurement = measurementStore.get(json.getInt("measurement_id"))
            }

            measurement.integrationId = 1

            // The method is read only for new measurements; an edited measurement keeps its stored
            // type.
            if (creating) {
                val method = json.getString("method")
                when (method) {
                    "diameter" -> measurement.type = 1
                    "contour" -> measurement.type = 2
                    else -> throw IllegalArgumentException("Illegal measurement method: $method")
                }
            }
            // Formula and taper are applied only to type 1 ("diameter"), so a contour request that
            // sends "formula" has it ignored.
            if (measurement.type == 1 && json.has("formula")) {
                val formula = json.getString("formula")
                when (formula) {
                    "cylindrical" -> measurement.formula = 0
                    "polish" -> measurement.formula = 22
                    else -> throw IllegalArgumentException("Illegal measurement formula: $formula")
                }
                if (json.has("taper")) {
                    measurement.taper = json.getDouble("taper")
                }
            }

            // An explicit value wins. Otherwise a new measurement takes "lastUsedRefSize" (default
            // 1.0), and an edited one keeps its stored size.
            if (json.has("reference_size")) {
                measurement.referenceSize = json.getDouble("reference_size")
            } else if (creating) {
                val prefs = PreferencesProvider.accessor.getPreferences(context)
                val defaultRefSize = prefs.getFloat("lastUsedRefSize", 1.0f)
                measurement.referenceSize = defaultRefSize.toDouble()
            }
            if (json.has("mark_heights_step_width")) {
                // If the key is present but null, the step width is cleared; if the key is absent,
                // the width is left as it was.
                measurement.heightLineStep = if (json.isNull("mark_heights_step_width")) null else json.getDouble("mark_heights_step_width")
            }

            measurement.storageId = null
            measurement.groupId = 2
            measurement.groupId = 3
            // "timber_species" and "log_length" are required: getInt and getDouble throw on a
            // missing key, and the catch turns that into a CustomMessageError.
            measurement.timberTypeId = json.getInt("timber_species")

            // A single new pile replaces all existing piles, even when editing.
            val pile = Pile()
            pile.logLength = json.getDouble("log_length")
            pile.timberTypeId = json.getInt("timber_species")
            if (json.has("auto_contour")) {
                measurement.setUseAutoContour(json.getBoolean("auto_contour"))
            }
            pile.assortmentId = if (json.has("assortment")) json.getInt("assortment") else 3023
            if (json.has("coefficient")) {
                pile.coefficient = json.getDouble("coefficient")
            }
            measurement.piles = arrayOf(pile)
            // When "custom_fields" is present, the entries are replaced with a new list. Each item
            // must be an object with string "key" and "value" fields, or the cast or the getters
            // throw.
            if (json.has("custom_fields")) {
                measurement.customFieldEntries = mutableListOf()
                val customFieldsArray = json.getJSONArray("custom_fields")
                for (i in 0 until customFieldsArray.length()) {
                    val items = customFieldsArray.get(i) as JSONObject
                    val key = items.getString("key")
                    val value = items.getString("value")
                    measurement.customFieldEntries.add(CustomFieldEntry(key, value))
                }
            }

            // Update state
            this.measurement = measurement
            step = Step.VALIDATE_INPUT
            runCurrentStep()
        } catch (e: DatabaseException) {
            finishWithError(IntegrationError.MeasurementNotFoundError())
            BugsnagReporter.logExceptionWithMessage(e)
        } catch (e: Exception) {
            finishWithError(IntegrationError.CustomMessageError(e.message ?: ""))
            BugsnagReporter.logExceptionWithMessage(e)
        }
    }

    /**
     * Runs the checks in order, and the first error found stops the later checks: stored API
     * error, feature flag, the stored measurement and its picture, then custom field keys.
     */
    private fun validateInput() {
        val apiError = PreferencesProvider.accessor
        var error: IntegrationError? = null

        if (apiError.getPreferences(context).contains("api_error")) {
            // Only 401, 402 and 403 map to errors; any other stored value lets validation
            // continue.
            when (apiError.getPreferences(context).getInt("api_error", -1)) {
                401 -> {
                    error = IntegrationError.DeviceUnlinkedError()
                }

                402 -> {
                    error = IntegrationError.SubscriptionEndedError()
                }

                403 -> {
                    error = IntegrationError.StorageForbiddenError()
                }
            }
        }

        if (error == null) {
            if (!FeatureRegistry.isFeatureEnabled(CoreFeature.POLISH_INTEGRATION)) {
                error = IntegrationError.ApiIntegrationForbiddenError()
            }
        }

        // Applies only when editing, meaning the measurement has an id. The stored copy must not
        // be deleted, and its picture file must exist on disk.
        if (error == null && measurement!!.measurementId != null) {
            val measurementStore = Injector.component().measurementStore()
            val savedMeasurement = measurementStore.get(measurement!!.measurementId!!)
            if (savedMeasurement.isDeleted) {
                error = IntegrationError.MeasurementDeletedError()
            } else {
                val filePath = PictureFiles.getPictureFilePath(context, measurement!!)
                val file = File(filePath)
                if (!file.exists()) {
                    error = IntegrationError.ImageNotFoundError()
                }
            }
        }

        // Each entry's key must equal the key of a loaded CustomField. For example, entries "a"
        // and "z" checked against fields "a" and "b" fail on "z" with
        // MissingCustomFieldError("z").
        if (error == null && measurement!!.customFieldEntries != null) {
            val accountManager = Injector.component().profileRepository()
            val assortmentLoader = AssortmentLoader(context, accountManager)
            val customFields: List<CustomField> = assortmentLoader.load()

            for (customFieldEntry in measurement!!.customFieldEntries) {
                val key = customFieldEntry.fieldKey
                var keyExists = false
                for (customField in customFields) {
                    if (customField.key == key) {
                        keyExists = true
                        break
                    }
                }
                if (!keyExists) {
                    error = IntegrationError.MissingCustomFieldError(customFieldEntry.fieldKey)
                    break
                }
            }
        }

        if (error != null) {
            finishWithError(error)
            return
        }

        step = Step.CHECK_PERMISSIONS
        runCurrentStep()
    }

    private fun checkPermissions() {
        val cameraPermission =
            DeviceUtils.hasPermission(context, Manifest.permission.CAMERA)
        val writeStoragePermission = DeviceUtils.hasPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val readStoragePermission = DeviceUtils.hasPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // If any of the three permissions is missing, the permission screen opens and the flow
        // returns; the answer arrives in onActivityResult under code 3.
        if (!cameraPermission || !writeStoragePermission || !readStoragePermission) {
            val permissionsIntent = Intent(this, RequestPermissionsActivity::class.java)
            startActivityForResult(permissionsIntent, 3)
            return
        }

        step = Step.CHECK_FOR_UPDATE
        runCurrentStep()
    }

    private fun checkAppVersion() {
        val currentAppVersion = DeviceUtils.getVersionCode(context)
        val prefs = PreferencesProvider.accessor.getDefaultPreferences(context)
        val serverAppVersion = prefs.getInt("app_version_server", -1)
        // The -1 default, or any value of 0 or less, never prompts. A current version of 40 with a
        // server version of 42 prompts; 42 against 42 does not.
        val recommendUpdate = serverAppVersion > 0 && currentAppVersion < serverAppVersion
        if (recommendUpdate) {
            val intent = Intent(this, RecommendUpdateActivity::class.java)
            startActivityForResult(intent, 2)
        } else {
            step = Step.MEASURE
            runCurrentStep()
        }
    }

    private fun startMeasurement() {
        // A measurement with no id opens the capture screen (code 0, success result 2). One with
        // an id opens the edit screen (code 1, success RESULT_OK).
        if (measurement!!.measurementId == null) {
            val cameraIntent = Intent(this, CaptureActivity::class.java)
                cameraIntent.putExtra("measurement", measurement)
                cameraIntent.putExtra("must_measure_immediately", true)
                cameraIntent.putExtra("current_measurement_type_only", true)
                cameraIntent.putExtra("active_filename_suffix", "_integration")
                startActivityForResult(cameraIntent, 0)
        } else {
            val editIntent = Intent(this, MeasurePictureActivity::class.java)
            editIntent.putExtra("measurement", measurement)
            editIntent.putExtra("measure_intention", MeasureMode.EDIT_EXISTING)
            editIntent.putExtra("current_measurement_type_only", true)
            startActivityForResult(editIntent, 1)
        }
    }

    private fun finishWithError(error: IntegrationError) {
        // Shows the message to the user before returning it to the caller.
        Toast.makeText(context, "Error: " + error.message, Toast.LENGTH_LONG).show()

        val data = Intent()
        data.putExtra("error_code", error.code)
        data.putExtra("error_message", error.message)
        setResult(RESULT_FIRST_USER, data)
        finish()
    }

    /**
     * Serializes the finished measurement for the caller. Any exception, including an unknown
     * type, is reported and turns into a null result, which onActivityResult treats as an internal
     * error.
     */
    private fun buildRequestJson(measurement: Measurement): String? {
        try {
            val json = JSONObject()
            json.put("api_version", 4)
            // Android's JSONObject.put drops the key when the value is null, so a measurement with
            // no id leaves "measurement_id" out.
            json.put("measurement_id", measurement.measurementId)
            json.put("app_version", DeviceUtils.getVersionCode(context))

            val method: String = when (measurement.type) {
                1 -> "diameter"
                2 -> "contour"
                else -> throw RuntimeException("Illegal measurement type: " + measurement.type)
            }
            json.put("method", method)
            // Only the first pile is reported, matching the single pile that parseInput creates.
            val pile = measurement.piles[0]
            json.put("log_length", pile.logLength)
            json.put("timber_species", measurement.timberTypeId)
            json.put("assortment", pile.assortmentId)
            if (measurement.isRefTypeManual) {
                json.put("reference_size", measurement.referenceSize)
            }
            if (measurement.formula != null) {
                // Any formula other than 0 or 22 is reported as "other"; for example, 5 gives
                // "other".
                val formulaString: String = when (measurement.formula) {
                    0 -> "cylindrical"
                    22 -> "polish"
                    else -> "other"
                }
                json.put("formula", formulaString)
            }
            if (measurement.taper != null) {
                json.put("taper", measurement.taper)
            }
            json.put("volume", measurement.volume)
            json.put("latitude", measurement.latitude)
            json.put("longitude", measurement.longitude)
            if (measurement.isTypeDiameter) {
                // Only diameter measurements get count statistics; each pair in the stats becomes
                // a {diameter, count} object.
                val stats = computeStats(measurement)

                json.put("log_count", stats.logCount)
                json.put("average_diameter", stats.averageDiameter)

                val totalLogCounts = JSONArray()
                for ((first, second) in stats.totalLogCounts) {
                    val diameterWithCount = JSONObject()
                    diameterWithCount.put("diameter", first)
                    diameterWithCount.put("count", second)
                    totalLogCounts.put(diameterWithCount)
                }
                json.put("diameter_counts", totalLogCounts)

                val logCountsByAssortment = JSONArray()
                // Each assortment entry holds its id, the name from the assortment store and its
                // own nested diameter counts; the id must not be null because of the !!.
                val assortmentStore = Injector.component().assortmentStore
                for ((first, second) in stats.logCountsByAssortment) {
                    val assortmentWithCounts = JSONObject()
                    assortmentWithCounts.put("id", first)
                    assortmentWithCounts.put(
                        "name",
                        assortmentStore.nameFor(first!!)
                    )

                    val diameterCounts = JSONArray()
                    for ((first1, second1) in second) {
                        val diameterWithCount = JSONObject()
                        diameterWithCount.put("diameter", first1)
                        diameterWithCount.put("count", second1)
                        diameterCounts.put(diameterWithCount)
                    }
                    assortmentWithCounts.put("diameter_counts", diameterCounts)

                    logCountsByAssortment.put(assortmentWithCounts)
                }
                json.put("assortment_diameter_counts", logCountsByAssortment)

                val logCountsByCull = JSONArray()
                // Cull entries have the same shape as the assortment entries, with names taken
                // from the cull store.
                val cullStore = Injector.component().cullStore()
                for ((first, second) in stats.logCountsByCull) {
                    val assortmentWithCounts = JSONObject()
                    assortmentWithCounts.put("id", first)
                    assortmentWithCounts.put(
                        "name",
                        cullStore.nameFor(first!!)
                    )

                    val diameterCounts = JSONArray()
                    for ((first1, second1) in second) {
                        val diameterWithCount = JSONObject()
                        diameterWithCount.put("diameter", first1)
                        diameterWithCount.put("count", second1)
                        diameterCounts.put(diameterWithCount)
                    }
                    assortmentWithCounts.put("diameter_counts", diameterCounts)

                    logCountsByCull.put(assortmentWithCounts)
                }
                json.put("cull_diameter_counts", logCountsByCull)

            } else if (measurement.isTypeContour) {
                // Contour measurements report pile size instead of log counts; the mark-height
                // fields appear only when they are set.
                json.put("coefficient", pile.coefficient)
                json.put("pile_width", measurement.pileWidth)
                json.put("average_height", measurement.pileHeight)

                if (measurement.heightLineStep != null) {
                    json.put("mark_heights_step_width", measurement.heightLineStep)
                }
                if (measurement.avHeightLine != null) {
                    json.put("mark_heights_average_height", measurement.avHeightLine)
                }
            }
            // Custom fields are always written, as an empty array when there are none.
            val customFieldEntries = JSONArray()
            for (customFieldEntry in measurement.customFieldEntries) {
                val assortmentWithCounts = JSONObject()
                assortmentWithCounts.put("key", customFieldEntry.fieldKey)
                assortmentWithCounts.put("value", customFieldEntry.value)

                customFieldEntries.put(assortmentWithCounts)
            }
            json.put("custom_fields", customFieldEntries)

            return json.toString()
        } catch (e: Exception) {
            BugsnagReporter.logExceptionWithMessage(e)
            return null
        }
    }

    /**
     * The declaration order differs from the run order, which is set by the assignments in each
     * step method. The value is saved and dispatched by name.
     */
    private enum class Step {
        CHECK_REGISTRATION,
        PARSE_INPUT,
        VALIDATE_INPUT,
        CHECK_PERMISSIONS,
        CHECK_FOR_UPDATE,
        APP_STATE_AND_SYNC,
        MEASURE,
    }
}
