/*
 * Maps a Measurement to one measurement row plus child pile rows and custom-field rows, all
 * reached through content provider URIs. Writing goes through saveMeasurement: the main row is
 * inserted or updated first so its id is known, then one batch deletes and re-inserts the child
 * rows. Reading goes through loadMeasurement, which fills the main fields by column position in
 * readMeasurement and then attaches the piles in pile_index order and the custom field entries.
 * delete only sets the deleted flag. countMeasurements and getMeasurements hide flagged rows
 * unless includeDeleted is true, while getCount ignores the flag.
 */
package ee.almemex.db

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ee.almemex.models.CustomFieldEntry
import ee.almemex.models.Measurement
import ee.almemex.models.Pile

/**
 * Stores measurements together with their piles and custom field entries through the content provider.
 */
class SqlMeasurementRepository(private val context: Context) : MeasurementStore {

    // Reloads the measurement's fields, piles and custom field entries from the database.
    override fun loadDetails(measurement: Measurement) {
        // Fills the passed object in place. A missing row raises DatabaseException, and piles are
        // replaced only when pile rows exist.
        loadMeasurement(measurement.measurementId, measurement)
    }

    private fun customFieldValues(entry: CustomFieldEntry, measurementId: Int): ContentValues {
        val values = ContentValues()
        values.put("measurement_id", measurementId)
        values.put("field_key", entry.fieldKey)
        values.put("value", entry.value)
        return values
    }

    private fun measurementValues(measurement: Measurement, retainOriginalId: Boolean): ContentValues {
        val values = ContentValues()
        values.put("image_id", measurement.imageId)
        values.put("image_hash", measurement.imageHash)
        values.put("date_taken", measurement.dateTaken)
        values.put("volume", measurement.volume)
        values.put("group_id", measurement.groupId)
        values.put("reference_y1", measurement.referenceY1)
        values.put("reference_y2", measurement.referenceY2)
        values.put("reference_x1", measurement.referenceX1)
        values.put("reference_x2", measurement.referenceX2)
        values.put("latitude", measurement.latitude)
        values.put("longitude", measurement.longitude)
        values.put("device_angle", measurement.deviceAngle)
        values.put("picture_name", measurement.pictureName)
        values.put("uploaded", measurement.uploaded)

        // When retainOriginalId is true the key is left out, so an update keeps the stored
        // api_measurement_id and an insert writes no value for it.
        if (!retainOriginalId) {
            values.put("api_measurement_id", measurement.apiMeasurementId)
        }

        values.put("preexisting", measurement.preexisting)
        values.put("deleted", measurement.deleted)
        values.put("extension", measurement.extension)
        values.put("comment", measurement.comment)
        values.put("storage_id", measurement.storageId)
        values.put("reference_size", measurement.referenceSize)
        // Some column names differ from the property names: reported goes to measured_manually,
        // shipmentNumber to shipment_code, heightLineStep to height_steps_width and useAutoContour
        // to use_automatic_pile_area. readMeasurement reads these back by position, not by name.
        values.put("measured_manually", measurement.reported)
        values.put("limit_decrease", measurement.limitDecrease)
        values.put("limit_type", measurement.limitType)
        values.put("type", measurement.type)
        values.put("timber_type_id", measurement.timberTypeId)
        values.put("truck_license", measurement.truckLicense)
        values.put("owner", measurement.owner)
        values.put("shipment_code", measurement.shipmentNumber)
        values.put("version_code", measurement.versionCode)
        values.put("date_measured", measurement.dateMeasured)
        values.put("diameter_cull", measurement.diameterCull)
        values.put("formula", measurement.formula)
        values.put("capture_type", measurement.captureType)
        values.put("account_id", measurement.accountId)
        values.put("measuring_time", measurement.measuringTime)
        values.put("drive_path", measurement.drivePath)
        values.put("height_steps_width", measurement.heightLineStep)
        values.put("pile_width", measurement.pileWidth)
        values.put("use_automatic_pile_area", measurement.useAutoContour)
        values.put("weight", measurement.weight)
        values.put("uuid", measurement.uuid)
        values.put("taper", measurement.taper)
        values.put("weight_coef", measurement.weightCoef)
        values.put("diam_profile_id", measurement.diameterProfileId)
        values.put("is_measured", measurement.measured)
        values.put("reference_type", measurement.refType)
        values.put("qr_size_real", measurement.qrSizeReal)
        values.put("qr_size_px", measurement.qrSizePx)
        values.put("upload_attempts", measurement.uploadAttempts)
        values.put("pile_height", measurement.pileHeight)
        values.put("av_height_marking", measurement.avHeightLine)
        values.put("height_marking_offset", measurement.heightLineOffset)
        values.put("random_validation_flag", measurement.randomValidationFlag)
        values.put("integration_id", measurement.integrationId)
        values.put("detector_id", measurement.detectorId)
        return values
    }

    /**
     * pileIndex is the pile's position in the array. loadMeasurement sorts by pile_index, so piles
     * come back in the saved order. assortmentId is stored in timber_characteristic_id.
     */
    private fun pileValues(pile: Pile, measurementId: Int, pileIndex: Int): ContentValues {
        val values = ContentValues()
        values.put("measurement_id", measurementId)
        values.put("pile_index", pileIndex)
        values.put("volume", pile.volume)
        values.put("timber_type_id", pile.timberTypeId)
        values.put("timber_quality_id", pile.timberQualityId)
        values.put("timber_characteristic_id", pile.assortmentId)
        values.put("coefficient", pile.coefficient)
        values.put("coefficient_comment", pile.coefficientComment)
        values.put("log_length", pile.logLength)
        values.put("load_width", pile.loadWidth)
        values.put("height", pile.height)
        return values
    }

    /**
     * Positions 0 and 1 follow the two-column projection (field_key, value) used in
     * loadMeasurement.
     */
    private fun customFieldFromCursor(cursor: Cursor): CustomFieldEntry {
        return CustomFieldEntry(cursor.getString(0), cursor.getString(1))
    }

    /**
     * Runs three queries in turn: the main row, then the piles, then the custom fields. Each
     * cursor is closed before the next is opened.
     */
    private fun loadMeasurement(measurementId: Int, measurement: Measurement) {
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            MeasurementDatabaseHelper.MEASUREMENT_COLUMNS,
            "_id = " + measurementId,
            null, null
        )

        // A null cursor and a cursor with zero rows both mean no row has this id. The cursor is
        // closed before throwing.
        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            throw DatabaseException("Query did not find this entry in the database: insert before calling refresh")
        }

        // Only the first matching row is read.
        cursor.moveToFirst()
        readMeasurement(cursor, measurement)
        cursor.close()

        val pileCursor = context.contentResolver.query(
            MyContentProvider.pileUri,
            MeasurementDatabaseHelper.PILE_COLUMNS,
            "measurement_id = " + measurementId,
            null,
            "pile_index"
        )!!

        // With no pile rows, measurement.piles is left as it was: get() keeps a new object's
        // value, and loadDetails keeps whatever piles the object already held.
        if (pileCursor.count != 0) {
            // The array is sized from the row count and filled in pile_index order.
            val piles = arrayOfNulls<Pile>(pileCursor.count)
            var index = 0
            while (pileCursor.moveToNext()) {
                piles[index] = readPile(pileCursor)
                index++
            }
            measurement.piles = piles
        }

        pileCursor.close()

        val customCursor = context.contentResolver.query(
            MyContentProvider.customFieldEntry2Uri,
            arrayOf("field_key", "value"),
            "measurement_id = " + measurementId,
            null, null
        )!!

        val customFieldEntries = ArrayList<CustomFieldEntry>()
        while (customCursor.moveToNext()) {
            customFieldEntries.add(customFieldFromCursor(customCursor))
        }
        customCursor.close()

        // Unlike piles, custom entries are always replaced, with an empty list when none are
        // stored.
        measurement.customFieldEntries = customFieldEntries
    }

    private fun readMeasurement(cursor: Cursor, measurement: Measurement) {
        // The reads below use indices 0 through 56, so the projection must have exactly 57 columns
        // in this order. Any other count throws here rather than reading shifted or out-of-range
        // columns.
        if (cursor.columnCount != 57) {
            throw RuntimeException("Stale columns")
        }

        // Column 0 sets measurementId, so a measurement read by getMeasurements carries its id and
        // can later be passed to loadDetails or save.
        measurement.measurementId = getNullableInt(cursor, 0)
        measurement.imageId = getNullableInt(cursor, 1)
        measurement.imageHash = getNullableInt(cursor, 2)
        measurement.dateTaken = getNullableLong(cursor, 3)
        measurement.volume = getNullableDouble(cursor, 4)
        measurement.groupId = getNullableInt(cursor, 5)
        measurement.referenceY1 = getNullableDouble(cursor, 6)
        measurement.referenceY2 = getNullableDouble(cursor, 7)
        measurement.referenceX1 = getNullableDouble(cursor, 8)
        measurement.referenceX2 = getNullableDouble(cursor, 9)
        measurement.latitude = getNullableDouble(cursor, 10)
        measurement.longitude = getNullableDouble(cursor, 11)
        measurement.deviceAngle = getNullableInt(cursor, 12)
        measurement.pictureName = cursor.getString(13)
        measurement.uploaded = getNullableInt(cursor, 14)
        measurement.setPreexisting(getNullableInt(cursor, 15))
        measurement.apiMeasurementId = getNullableInt(cursor, 16)
        measurement.deleted = getNullableInt(cursor, 17)
        measurement.extension = cursor.getString(18)
        measurement.comment = cursor.getString(19)
        measurement.storageId = getNullableInt(cursor, 20)
        measurement.referenceSize = getNullableDouble(cursor, 21)
        measurement.reported = getNullableInt(cursor, 22)
        measurement.limitDecrease = getNullableDouble(cursor, 23)
        measurement.limitType = getNullableInt(cursor, 24)
        measurement.type = getNullableInt(cursor, 25)
        measurement.timberTypeId = getNullableInt(cursor, 26)
        measurement.truckLicense = cursor.getString(27)
        measurement.owner = cursor.getString(28)
        measurement.shipmentNumber = cursor.getString(29)
        measurement.versionCode = getNullableInt(cursor, 30)
        measurement.dateMeasured = getNullableLong(cursor, 31)
        measurement.diameterCull = getNullableInt(cursor, 32)
        measurement.formula = getNullableInt(cursor, 33)
        measurement.captureType = getNullableInt(cursor, 34)
        measurement.accountId = getNullableInt(cursor, 35)
        measurement.measuringTime = getNullableInt(cursor, 36)
        measurement.drivePath = cursor.getString(37)
        measurement.heightLineStep = getNullableDouble(cursor, 38)
        measurement.pileWidth = getNullableDouble(cursor, 39)
        measurement.useAutoContour = getNullableInt(cursor, 40)
        measurement.weight = getNullableDouble(cursor, 41)
        measurement.uuid = cursor.getString(42)
        measurement.taper = getNullableDouble(cursor, 43)
        measurement.weightCoef = getNullableDouble(cursor, 44)
        measurement.diameterProfileId = getNullableInt(cursor, 45)
        measurement.measured = getNullableInt(cursor, 46)
        measurement.refType = getNullableInt(cursor, 47)
        measurement.qrSizeReal = getNullableDouble(cursor, 48)
        measurement.qrSizePx = getNullableDouble(cursor, 49)
        measurement.uploadAttempts = getNullableInt(cursor, 50)
        measurement.pileHeight = getNullableDouble(cursor, 51)
        measurement.avHeightLine = getNullableDouble(cursor, 52)
        measurement.heightLineOffset = getNullableInt(cursor, 53)
        measurement.randomValidationFlag = getNullableInt(cursor, 54)
        measurement.integrationId = getNullableInt(cursor, 55)
        measurement.detectorId = getNullableInt(cursor, 56)
    }

    private fun readPile(cursor: Cursor): Pile {
        val pile = Pile()
        // Column 1 is not read. Pile fields resume at column 2 with volume.
        pile.setMeasurementId(getNullableInt(cursor, 0))
        pile.volume = getNullableDouble(cursor, 2)
        pile.timberTypeId = getNullableInt(cursor, 3)
        pile.timberQualityId = getNullableInt(cursor, 4)
        pile.assortmentId = getNullableInt(cursor, 5)
        pile.coefficient = getNullableDouble(cursor, 6)
        pile.coefficientComment = cursor.getString(7)
        pile.logLength = getNullableDouble(cursor, 8)
        pile.loadWidth = getNullableDouble(cursor, 9)
        pile.height = getNullableDouble(cursor, 10)
        return pile
    }

    /**
     * The main row is written on its own first. The pile and custom-field rows then go in one
     * applyBatch call, and a failure there comes after the main row is already inserted or
     * updated.
     */
    private fun saveMeasurement(measurement: Measurement, retainOriginalId: Boolean) {
        // A null id means a new row: insert it and take the id from the returned URI. Otherwise
        // update the row with that _id.
        if (measurement.measurementId == null) {
            val uri = context.contentResolver.insert(
                MyContentProvider.measurementUri,
                measurementValues(measurement, retainOriginalId)
            )!!
            // parseId reads the URI's last path segment as a Long, so a URI ending in /42 gives
            // 42, which is then narrowed to Int.
            measurement.measurementId = ContentUris.parseId(uri).toInt()
        } else {
            context.contentResolver.update(
                MyContentProvider.measurementUri,
                measurementValues(measurement, retainOriginalId),
                "_id = " + measurement.measurementId,
                null
            )
        }

        // These operations are built only after the id is set, because every selection and
        // inserted row below uses it.
        val operations = ArrayList<ContentProviderOperation>()
        val piles = measurement.piles

        // A null list leaves the stored piles untouched. An empty list still queues the delete, so
        // it removes all of the measurement's piles.
        if (piles != null) {
            // The delete is queued ahead of the inserts. In the other order, the new rows would
            // match the selection and be removed.
            operations.add(ContentProviderOperation.newDelete(MyContentProvider.pileUri)
                .withSelection(
                    "measurement_id=" + measurement.measurementId,
                    null)
                .build())

            // Example: piles [p0, p1] become two inserts with pile_index 0 and 1.
            for (pileIndex in piles.indices) {
                val pile = piles[pileIndex]
                val builder = ContentProviderOperation.newInsert(MyContentProvider.pileUri)
                operations.add(builder.withValues(pileValues(pile, measurement.measurementId!!, pileIndex)).build())
            }
        }

        val customFieldEntries = measurement.customFieldEntries

        // Same rule as piles: null leaves the stored entries alone, and an empty list clears them.
        if (customFieldEntries != null) {
            operations.add(ContentProviderOperation.newDelete(MyContentProvider.customFieldEntry2Uri)
                .withSelection("measurement_id = " + measurement.measurementId, null)
                .build())

            for (entry in customFieldEntries) {
                val builder = ContentProviderOperation.newInsert(MyContentProvider.customFieldEntry2Uri)
                operations.add(builder.withValues(customFieldValues(entry, measurement.measurementId!!)).build())
            }
        }

        try {
            // applyBatch's checked exceptions (RemoteException, OperationApplicationException) are
            // rethrown wrapped in an unchecked RuntimeException.
            context.contentResolver.applyBatch("ee.almemex.AlmeMex", operations)
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }

    override fun countMeasurements(includeDeleted: Boolean): Int {
        // IFNULL counts a NULL deleted value as 0, so rows that were never flagged are included.
        val selection = if (includeDeleted) null else "IFNULL(deleted, 0) = 0"

        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri, arrayOf("COUNT(*)"), selection, null, null
        )!!

        // COUNT(*) always yields one row, so moveToFirst succeeds even when the table is empty.
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    // Returns the next free image id: one past the largest stored, or 1 when none is stored.
    override fun getCount(): Int {
        // No selection is given, so soft-deleted rows still count and their image ids are not
        // handed out again. Example: with stored image ids 4 and 9, MAX gives 9 and the result is
        // 10.
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            arrayOf("MAX(image_id)"),
            null, null, null
        )!!

        // MAX over zero rows still returns one row holding NULL, which the isNull check turns into
        // 1.
        val count = if (cursor.moveToFirst() && !cursor.isNull(0)) {
            1 + cursor.getInt(0)
        } else {
            1
        }

        cursor.close()
        return count
    }

    override fun save(measurement: Measurement, retainOriginalId: Boolean) {
        saveMeasurement(measurement, retainOriginalId)
    }

    override fun getMeasurements(includeDeleted: Boolean): List<Measurement> {
        // Only main rows are read. Piles and custom field entries stay unset until loadDetails is
        // called or the measurement is fetched with get.
        val selection = if (includeDeleted) null else "IFNULL(deleted, 0) = 0"

        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            MeasurementDatabaseHelper.MEASUREMENT_COLUMNS,
            selection, null, null
        )!!

        val measurements = ArrayList<Measurement>()

        while (cursor.moveToNext()) {
            val measurement = Measurement()
            readMeasurement(cursor, measurement)
            measurements.add(measurement)
        }

        cursor.close()
        return measurements
    }

    // Marks the measurement as deleted.
    override fun delete(measurement: Measurement) {
        // The row and its pile and custom-field rows stay stored; only the flag changes.
        val values = ContentValues()
        values.put("deleted", 1)

        context.contentResolver.update(
            MyContentProvider.measurementUri,
            values,
            "_id = " + measurement.measurementId,
            null
        )
    }

    override fun getMeasurementIds(): List<Int> {
        // Rows where uploaded, preexisting or is_measured is NULL fail the equality tests and are
        // left out. The ordering puts the fewest upload_attempts first, then the oldest
        // date_taken, so a row with 0 attempts comes before one with 2 even if it was taken later.
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            arrayOf("_id"),
            "uploaded = 0 AND preexisting = 0 AND is_measured = 1",
            null,
            "upload_attempts, date_taken"
        )!!

        val result = ArrayList<Int>()

        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0))
        }

        cursor.close()
        return result
    }

    /**
     * Builds a fresh object, so a measurement with no pile rows keeps the piles value of a new
     * Measurement. Throws DatabaseException when no row has this id.
     */
    override fun get(id: Int): Measurement {
        val measurement = Measurement()
        loadMeasurement(id, measurement)
        return measurement
    }
}

// The cursor readers of CursorReader.kt, called with the cursor as first argument.
private fun getNullableInt(cursor: Cursor, columnIndex: Int): Int? = cursor.getNullableInt(columnIndex)

/**
 * dateTaken and dateMeasured are the only fields read through this Long reader.
 */
private fun getNullableLong(cursor: Cursor, columnIndex: Int): Long? = cursor.getNullableLong(columnIndex)

/**
 * Every Double field of measurements and piles is read through this reader.
 */
private fun getNullableDouble(cursor: Cursor, columnIndex: Int): Double? = cursor.getNullableDouble(columnIndex)
