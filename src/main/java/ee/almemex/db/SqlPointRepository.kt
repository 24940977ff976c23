/*
 * Converts between stored point rows and IntPair lists for one measurement. The public methods
 * take the id from the measurement, throwing if it is null, and pass it to a private helper.
 * Replacing deletes all of that measurement's rows, then bulk-inserts one row per pair. No
 * position column is written and the query passes no sort order, so the read order is whatever the
 * provider returns.
 */
package ee.almemex.db

import android.content.ContentValues
import android.content.Context
import ee.almemex.models.IntPair
import ee.almemex.models.Measurement

/** Reads and replaces a measurement's point pairs through the content provider. */
class SqlPointRepository(private val context: Context) : PointRepository {

    private fun queryByMeasurementId(measurementId: Int): List<IntPair> {
        val cursor = context.contentResolver.query(
            MyContentProvider.pileTargetUri,
            MeasurementDatabaseHelper.PILE_TARGET_COLUMNS,
            "measurement_id = " + measurementId,
            null, null
        )!!

        val pairs = ArrayList<IntPair>()

        while (cursor.moveToNext()) {
            val pair = IntPair()
            pair.setIgnored(measurementId)
            // Indices 1 and 2 are read by position, so they must match the column order of
            // PILE_TARGET_COLUMNS.
            pair.first = cursor.getInt(1)
            pair.second = cursor.getInt(2)
            pairs.add(pair)
        }

        cursor.close()
        return pairs
    }

    private fun replaceAll(measurementId: Int, targets: List<IntPair>) {
        context.contentResolver.delete(
            MyContentProvider.pileTargetUri,
            "measurement_id = " + measurementId,
            null
        )

        // An empty list gives an empty array, so the delete alone clears the measurement's points.
        val values = arrayOfNulls<ContentValues>(targets.size)

        for (i in targets.indices) {
            val target = targets[i]

            val cv = ContentValues()
            cv.put("measurement_id", measurementId)
            cv.put("x", target.first)
            cv.put("y", target.second)
            values[i] = cv
        }

        context.contentResolver.bulkInsert(MyContentProvider.pileTargetUri, values)
    }

    override fun findByMeasurement(measurement: Measurement): List<IntPair> {
        val measurementId = measurement.measurementId!!
        return queryByMeasurementId(measurementId)
    }

    override fun replaceForMeasurement(measurement: Measurement, targets: List<IntPair>) {
        val measurementId = measurement.measurementId!!
        replaceAll(measurementId, targets)
    }
}
