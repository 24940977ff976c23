/*
 * Keeps a measurement's pile height lines in the content provider, one row per Bounds. Saving
 * deletes the measurement's rows and bulk-inserts the list, with each line's list position stored
 * as pile_height_index. Loading sorts by that index, so the lines come back in the order they were
 * saved.
 */
package ee.almemex.db

import android.content.ContentValues
import android.content.Context
import ee.almemex.models.Bounds
import ee.almemex.models.Measurement

class ContentPileHeightStore(private val context: Context): PileHeightStore {
	override fun getHeightLines(measurement: Measurement): List<Bounds> =
		readHeightLines(measurement.measurementId)

	override fun saveHeightLines(measurement: Measurement, heightLines: List<Bounds>) {
		writeHeightLines(measurement.measurementId, heightLines)
	}

	private fun readHeightLines(measurementId: Int): List<Bounds> {
		val cursor = context.contentResolver.query(
			MyContentProvider.pileHeightsUri,
			MeasurementDatabaseHelper.PILE_HEIGHTS_COLUMNS,
			"measurement_id = $measurementId",
			null,
			"pile_height_index ASC"
		)!!
		val heightLines = mutableListOf<Bounds>()
		while (cursor.moveToNext()) {
			heightLines.add(Bounds().apply {
				onCodeChanged(measurementId)
				// Columns 2 to 5 fill left, right, top and bottom in that order. This matches the
				// write side only while PILE_HEIGHTS_COLUMNS lists y1, y2, x and value at those
				// positions.
				left = cursor.getDouble(2)
				right = cursor.getDouble(3)
				top = cursor.getDouble(4)
				bottom = cursor.getDouble(5)
			})
		}
		cursor.close()
		return heightLines
	}

	private fun writeHeightLines(measurementId: Int, heightLines: List<Bounds>) {
		context.contentResolver.delete(
			MyContentProvider.pileHeightsUri,
			"measurement_id = $measurementId",
			null
		)
		val rows = Array(heightLines.size) { ContentValues() }
		for ((i, heightLine) in heightLines.withIndex()) {
			rows[i].put("measurement_id", measurementId)
			// The list position becomes the index, so the third line is stored with 2 and the
			// ascending sort restores the order.
			rows[i].put("pile_height_index", i)
			// The write maps left to y1, right to y2, top to x and bottom to value.
			rows[i].put("pile_height_y1", heightLine.left)
			rows[i].put("pile_height_y2", heightLine.right)
			rows[i].put("pile_height_x", heightLine.top)
			rows[i].put("pile_height_value", heightLine.bottom)
		}
		context.contentResolver.bulkInsert(MyContentProvider.pileHeightsUri, rows)
	}
}
