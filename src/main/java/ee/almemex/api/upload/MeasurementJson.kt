/*
 * Builds the upload body for one measurement as a JSON string. toJson fills one object with the
 * main pile's (index 0) ids and the measurement's scalar fields. It then calls the helpers below
 * in turn, each guarded by a capability flag on the measurement, so each helper adds only its own
 * keys. Several helpers fetch extra rows (log detections, pile targets, height lines, truck
 * targets) from the injected component at call time. The finished object is nested under a
 * "measurement" key and returned as text.
 */
package ee.almemex.api.upload

import android.content.Context
import android.database.Cursor
import ee.almemex.calc.Arithmetic
import ee.almemex.calc.BasalAreaCalc
import ee.almemex.calc.SquareCalc
import ee.almemex.calc.measure.ContourStats
import ee.almemex.calc.measure.MeasurementProcessor
import ee.almemex.db.AssortmentLoader
import ee.almemex.db.MyContentProvider
import ee.almemex.inject.BaseInjector
import ee.almemex.inject.Injector
import ee.almemex.models.Bounds
import ee.almemex.models.IntPair
import ee.almemex.models.IntTriple
import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement
import ee.almemex.models.doesOutputCoef
import ee.almemex.models.doesOutputPileDimensions
import ee.almemex.models.doesOutputVolume
import ee.almemex.models.doesUseCoefInput
import ee.almemex.models.doesUseHeightLines
import ee.almemex.models.doesUseLogDetections
import ee.almemex.models.doesUsePileTargets
import ee.almemex.models.doesUseRef
import ee.almemex.models.doesUseTruckTargets
import ee.almemex.models.isRefTypeManual
import ee.almemex.models.isRefTypeQr
import ee.almemex.models.isTypePileWithCulls
import ee.almemex.models.isTypeTruck
import ee.almemex.sync.DateFormatter
import ee.almemex.util.DeviceUtils
import ee.almemex.util.DetectionConverter
import ee.almemex.viewport.LogPartitioner
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs at least one pile and non-null dateTaken and dateMeasured, or it throws before any JSON is
 * returned; exceptions from the helpers, such as an unknown detector id or too few truck targets,
 * also propagate out of here.
 */
fun toJson(context: Context, measurement: Measurement): String {
    val node = JSONObject()
    val mainPile = measurement.piles[0]
    put(node, "wood_type_id", mainPile.timberTypeId)
    put(node, "wood_quality_id", mainPile.timberQualityId)
    put(node, "wood_characteristic_id", mainPile.assortmentId)
    node.put("device_id", DeviceUtils.getDeviceIdentifier(context))
    put(node, "app_version", measurement.versionCode)
    put(node, "measurement_type_id", measurement.groupId)
    put(node, "storage_id", measurement.storageId)
    node.put("taken_at", DateFormatter.formatDateTime(measurement.dateTaken!!))
    node.put("measured_at", DateFormatter.formatDateTime(measurement.dateMeasured!!))
    node.put("comment", measurement.comment)
    put(node, "weight", measurement.weight)
    put(node, "weight_density", measurement.weightCoef)
    node.put("shipment_number", measurement.shipmentNumber)
    node.put("uuid", measurement.uuid)
    // The deleted key is only ever written as true; a measurement that is not deleted has no such
    // key.
    if (measurement.isDeleted) {
        node.put("deleted", true)
    }
    if (measurement.doesOutputVolume) {
        put(node, "volume", measurement.volume)
        put(node, "log_length", mainPile.logLength)
    }
    // measuringTime and randomValidationFlag serve only as presence checks; for the flag the value
    // sent is isRandomValidationFlag.
    measurement.measuringTime?.let {
        node.put("initial_time_spent", measurement.measuringTime)
    }
    measurement.randomValidationFlag?.let {
        node.put("validation_measurement", measurement.isRandomValidationFlag)
    }

    putLocation(context, node, measurement)
    if (measurement.doesUseRef) {
        putReferences(node, measurement)
    }
    // The volume formula is sent only when detections are used and volume is output; the detector
    // is sent whenever detections are used.
    if (measurement.doesUseLogDetections && measurement.doesOutputVolume) {
        putVolumeFormula(node, measurement)
    }
    if (measurement.doesUseLogDetections) {
        putDetector(node, measurement)
    }
    if (measurement.customFieldEntries != null) {
        putCustomFields(context, node, measurement)
    }
    if (measurement.isTypePileWithCulls) {
        putPileAssortmentsArea(node, measurement)
    }
    if (measurement.isTypeTruck) {
        putTruckInfo(node, measurement)
    }
    if (measurement.doesUseCoefInput || measurement.doesOutputCoef) {
        mainPile.coefficient?.let {
            node.put("coefficient", mainPile.coefficient)
        }
    }
    if (measurement.doesOutputPileDimensions) {
        putPileDimensions(node, measurement)
    }

    if (measurement.doesUseLogDetections) {
        putLogDiameters(
            node,
            measurement,
            Injector.component().logDetections().getDetections(measurement)
        )
    }
    if (measurement.doesUsePileTargets) {
        putMeasurementArea(node, Injector.component().pileTargets().findByMeasurement(measurement))
    }
    if (measurement.doesUseHeightLines) {
        putPileHeights(node, measurement, Injector.component().pileHeights().getHeightLines(measurement))
    }
    if (measurement.doesUseTruckTargets) {
        putLoadLines(node, measurement, Injector.component().truckTargets().findByMeasurement(measurement))
    }

    // The result has the shape {"measurement":{...}}, with every key above inside the inner
    // object.
    val wrapper = JSONObject()
    wrapper.put("measurement", node)
    return wrapper.toString()
}

/**
 * Goes straight to JSONObject.put(String, Object); in org.json a null value removes the key
 * instead of storing JSON null, so null fields are left out of the body.
 */
private fun put(json: JSONObject, key: String, value: Any?) {
    json.put(key, value)
}

private fun putLocation(context: Context, node: JSONObject, measurement: Measurement) {
    var lat = measurement.latitude
    var lon = measurement.longitude
    if (lat != null && lon != null) {
        // Exactly 0.0 for both coordinates, with a storage set, is replaced by that storage's
        // coordinates; if the query returns no cursor or no row, the zeros are sent. If either
        // coordinate is null, neither key is written.
        if (lat == 0.0 && lon == 0.0 && measurement.storageId != null) {
            var cur: Cursor? = context.contentResolver.query(MyContentProvider.storagesUri,
                    arrayOf("latitude", "longitude"),
                    "_id = ${measurement.storageId}", null, null)
            if (cur != null) {
                if (cur.moveToFirst()) {
                    lat = cur.getDouble(0)
                    lon = cur.getDouble(1)
                }
                cur.close()
            }
        }
        put(node, "longitude", lon)
        put(node, "latitude", lat)
    }
}

private fun putCustomFields(context: Context, node: JSONObject, measurement: Measurement) {
    val fields = measurement.customFieldEntries
    // An empty list adds no custom_fields key at all, not an empty array.
    if (fields.isEmpty()) {
        return
    }
    val accountManager = Injector.component().profileRepository()
    val loader = AssortmentLoader(context, accountManager)
    val array = JSONArray()
    for (entry in fields) {
        val fieldKey = entry.fieldKey
        //Does this SELECT every time?
        val field = loader.load(fieldKey)
        // 2: boolean stored as "1", 6: date, 7: date and time, both stored as epoch millis
        val value: Any? = when {
            field.type == 2 -> entry.value == "1"
            // A null value stays null, so put drops the item's value key; a string that is not a
            // whole number makes toLong throw.
            field.type == 6 -> entry.value?.toLong()?.let { DateFormatter.formatDate(it) }
            field.type == 7 -> entry.value?.toLong()?.let { DateFormatter.formatDateTime(it) }
            else -> entry.value
        }
        val item = JSONObject()
        put(item, "key", fieldKey)
        put(item, "value", value)
        array.put(item)
    }
    put(node, "custom_fields", array)
}

fun putDetector(json: JSONObject, measurement: Measurement) {
    // Only ids 0 and 1 have names; any other id throws, which aborts the whole serialization in
    // toJson.
    val detector = when (measurement.detectorId) {
        0 -> "default"
        1 -> "minimum_diameter"
        else -> throw IllegalArgumentException("Illegal detector id ${measurement
            .detectorId}")
    }
    put(json, "detector", detector)
}

fun putVolumeFormula(json: JSONObject, measurement: Measurement) {
    val morphProvider = BaseInjector.component().volumeFormulas
    val formula = morphProvider.get(measurement.formula)
    put(json, "volume_formula", formula.key)
    // The taper is sent only for formulas marked experimental.
    if (formula.isExperimental) {
        put(json, "taper", measurement.taper)
    }
}

private fun putPileHeights(node: JSONObject, measurement: Measurement,
                           pileTargets: List<Bounds>) {
    val positions = JSONArray()
    // Each Bounds is sent with its fields renamed: top becomes x, left and right become y1 and y2,
    // and bottom becomes height.
    for (i in pileTargets.indices) {
        val target = pileTargets[i]
        val position = JSONObject()
        position.put("x", target.top)
        position.put("y1", target.left)
        position.put("y2", target.right)
        position.put("height", target.bottom)
        positions.put(position)
    }
    put(node, "pile_heights", positions)
    // The average is written only when it is not null.
    measurement.avHeightLine?.let {
        put(node, "pile_heights_average", measurement.avHeightLine)
    }
}

private fun putLogDiameters(node: JSONObject, measurement: Measurement,
                            logs: List<LogDetection>) {
    val diameters = JSONArray()
    for (i in logs.indices) {
        val log = logs[i]
        val diameter = JSONObject()
        put(diameter, "x", log.x)
        put(diameter, "y", log.y)
        // This sends the radius rounded to two places.
        put(diameter, "r", SquareCalc.roundToHundredths(log.pxRadius))
        if (measurement.doesUseRef) {
            // d is twice cmRadius, so 12.5 gives 25.0; cmRadius must be non-null whenever a
            // reference is used, or the !! throws.
            put(diameter, "d", log.cmRadius!! * 2)
        }
        log.cullType?.let {
            put(diameter, "cull_id", log.cullType)
        }
        log.assortment?.let {
            put(diameter, "wood_characteristic_id", log.assortment)
        }
        log.qrCode?.let {
            put(diameter, "qr_code", log.qrCode)
        }
        diameters.put(diameter)
    }
    put(node, "log_diameters", diameters)
}

fun putPileDimensions(json: JSONObject, measurement: Measurement) {
    if (measurement.pileWidth != null) {
        put(json, "pile_width", measurement.pileWidth)
    }
    if (measurement.pileHeight != null) {
        // average_height_line is written only together with pile_height; it takes
        // ContourStats.minWidth over the pile targets, which are fetched again here.
        put(json, "pile_height", measurement.pileHeight)
        put(json, "average_height_line", ContourStats.minWidth(
            Injector.component().pileTargets().findByMeasurement(measurement)))
    }
}

/**
 * Points are sent as {x, y} objects in the order the targets are stored.
 */
private fun putMeasurementArea(json: JSONObject, pileTargets: List<IntPair>) {
    val positions = JSONArray()
    for (i in pileTargets.indices) {
        val target = pileTargets[i]
        val position = JSONObject()
        position.put("x", target.first)
        position.put("y", target.second)
        positions.put(position)
    }
    put(json, "measurement_area", positions)
}

private fun putPileAssortmentsArea(node: JSONObject, measurement: Measurement) {
    // The flag is sent as the string "true", not as a JSON boolean.
    put(node, "pile_with_assortments", "true")

    val rc = Injector.component()

    val daTargets = rc.pileTargets().findByMeasurement(measurement)
    val daPoints = DetectionConverter.pileTargetsToPoints(daTargets)
    // The pile area is computed from the target polygon in its original units, then passed through
    // divideBySquareScaled with the measurement's volume ratio.
    var area = LogPartitioner.area(daPoints)
    val scale2 = MeasurementProcessor.calcVolumeRatio(measurement)
    area = Arithmetic.divideBySquareScaled(area, scale2)
    put(node, "pile_area", area)

    val daLogs = rc.logDetections().getDetections(measurement)
    var thisAssortment = measurement.piles[0].assortmentId
    val otherDetections = ArrayList<LogDetection>()
    // Every log whose assortment differs from the main pile's is collected; a log with a null
    // assortment counts as different when the main pile has one.
    for (i in daLogs.indices) {
        if (daLogs[i].assortment != thisAssortment) {
            otherDetections.add(daLogs[i])
        }
    }
    // The basal-area sum gets the same scaling as pile_area, so both values are in the same units.
    var assortmentsBasalSum = Arithmetic.divideBySquareScaled(
            BasalAreaCalc.sumBasalArea(otherDetections), scale2)
    put(node, "assortments_area", assortmentsBasalSum)
}

private fun putReferences(node: JSONObject, measurement: Measurement) {
    val array = JSONArray()
    val reference = JSONObject()
    // A QR reference is sent as a horizontal segment from (0,0) to (qrSizePx,0) with its real
    // size. If neither type matches, an empty object is still appended, so the array always has
    // exactly one element.
    if (measurement.isRefTypeManual) {
        reference.put("x1", measurement.referenceX1)
        reference.put("y1", measurement.referenceY1)
        reference.put("x2", measurement.referenceX2)
        reference.put("y2", measurement.referenceY2)
        reference.put("size", measurement.referenceSize)
    } else if (measurement.isRefTypeQr) {
        reference.put("x1", 0)
        reference.put("y1", 0)
        reference.put("x2", measurement.qrSizePx)
        reference.put("y2", 0)
        reference.put("size", measurement.qrSizeReal)
    }
    array.put(reference)
    put(node, "measurement_references", array)
}

private fun putTruckInfo(node: JSONObject, measurement: Measurement) {
    val truckInfo = JSONObject()
    put(truckInfo, "truck_license", measurement.truckLicense)
    put(truckInfo, "owner", measurement.owner)
    put(truckInfo, "shipment_code", measurement.shipmentNumber)
    val loadsJson = JSONArray()
    // Indices start at 0 and follow the order of measurement.piles.
    for ((i, load) in measurement.piles.withIndex()) {
        val item = JSONObject()
        put(item, "index", i)
        put(item, "coefficient", load.coefficient)
        put(item, "log_length", load.logLength)
        put(item, "load_width", load.loadWidth)
        put(item, "height", load.height)
        put(item, "volume", load.volume)
        put(item, "wood_type_id", load.timberTypeId)
        put(item, "wood_quality_id", load.timberQualityId)
        put(item, "wood_characteristic_id", load.assortmentId)
        loadsJson.put(item)
    }
    put(truckInfo, "piles", loadsJson)

    put(node, "truck_license", measurement.truckLicense)
    put(node, "owner", measurement.owner)
    // The truck object is turned into text and URL-encoded, so load_json is a string rather than a
    // nested object; truck_license and owner also appear at the top level.
    val truckEncoded = URLEncoder.encode(truckInfo.toString(), "UTF-8")
    put(node, "load_json", truckEncoded)
}

private fun putLoadLines(node: JSONObject, measurement: Measurement,
                         truckTargets: List<IntTriple>) {
    val loads = JSONArray()
    // Lines are matched to piles by position, so truckTargets needs at least as many entries as
    // there are piles, and any extra entries are ignored. A measurement that is not a truck type
    // throws here.
    if (measurement.isTypeTruck) {
        for (i in measurement.piles.indices) {
            loads.put(toTruckTargetJson(truckTargets[i]))
        }
    } else {
        throw IllegalArgumentException("Illegal measurement type: ${measurement.type}")
    }
    put(node, "load_lines", loads)
}

/**
 * The triple maps in order to x, y1 and y2.
 */
private fun toTruckTargetJson(truckTarget: IntTriple): JSONObject {
    val line = JSONObject()
    line.put("x", truckTarget.first)
    line.put("y1", truckTarget.second)
    line.put("y2", truckTarget.third)
    return line
}
