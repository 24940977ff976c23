/*
 * Keeps a measurement's log detections in the content provider, keyed by measurement id. Reading
 * queries that measurement's rows and maps each cursor row into a LogDetection by column position.
 * Saving deletes every existing row for the measurement and then bulk-inserts the given list, so a
 * save replaces the old set rather than merging with it.
 */
package ee.almemex.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement

class ContentDetectionStore(private val context: Context): DetectionStore {
	override fun getDetections(measurement: Measurement): List<LogDetection> =
		readDetections(measurement.measurementId)

	override fun saveDetections(measurement: Measurement, detections: List<LogDetection>) {
		writeDetections(measurement.measurementId, detections)
	}

	/**
	 * Cursor indices 1 to 8 follow the order of LOG_DETECTION_COLUMNS, and index 0 is not read, so
	 * reordering that array shifts every field here.
	 */
	private fun readDetections(measurementId: Int): ArrayList<LogDetection> {
		// The `!!` throws if the provider returns no cursor.
		val cursor: Cursor = context.contentResolver.query(
			MyContentProvider.logDetectionUri,
			MeasurementDatabaseHelper.LOG_DETECTION_COLUMNS,
			"measurement_id = $measurementId", null,
			null
		)!!
		val detections = ArrayList<LogDetection>()
		while (cursor.moveToNext()) {
			val detection = LogDetection()
			detection.setMeasurement(measurementId)
			detection.x = cursor.getInt(1)
			detection.y = cursor.getInt(2)
			detection.pxRadius = cursor.getDouble(3)
			detection.cmRadius = cursor.getDouble(4)
			// The nullable getters keep SQL NULL as null for cull, characteristic and both QR
			// fields.
			detection.cullType = cursor.getNullableInt(5)
			detection.assortment = cursor.getNullableInt(6)
			detection.qrCode = cursor.getNullableString(7)
			detection.qrSize = cursor.getNullableDouble(8)
			detections.add(detection)
		}
		cursor.close()
		return detections
	}

	private fun writeDetections(measurementId: Int, detections: List<LogDetection>) {
		// Because the rows are deleted before the insert, saving an empty list leaves the
		// measurement with no detections.
		context.contentResolver.delete(
			MyContentProvider.logDetectionUri,
			"measurement_id = $measurementId",
			null
		)
		val rows = Array(detections.size) { ContentValues() }
		for ((i, detection) in detections.withIndex()) {
			rows[i].put("measurement_id", measurementId)
			rows[i].put("x", detection.x)
			rows[i].put("y", detection.y)
			rows[i].put("pixel_radius", detection.pxRadius)
			// A null cmRadius is stored as 0.0, so reading it back gives 0.0 rather than null.
			rows[i].put("cm_radius", detection.cmRadius ?: 0.0)
			rows[i].put("cull", detection.cullType)
			rows[i].put("characteristic", detection.assortment)
			rows[i].put("qr_code", detection.qrCode)
			rows[i].put("qr_size", detection.qrSize)
		}
		context.contentResolver.bulkInsert(MyContentProvider.logDetectionUri, rows)
	}
}
