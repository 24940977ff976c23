/*
 * Converts between stored load-target rows and IntTriple lists for one measurement. The public
 * methods take the id from the measurement, throwing if it is null, and pass it to a private query
 * or replace helper. Replacing deletes every row of that measurement, then bulk-inserts one row
 * per triple, using its list position as load_index, so a later read returns the list in the order
 * it was written.
 */
package ee.almemex.db

import android.content.ContentValues
import android.content.Context
import ee.almemex.models.IntTriple
import ee.almemex.models.Measurement

/** Reads and replaces a measurement's load targets through the content provider, ordered by load index. */
class SqlLoadRepository(private val context: Context) : LoadRepository {

    private fun queryByMeasurementId(measurementId: Int): List<IntTriple> {
        val cursor = context.contentResolver.query(
            MyContentProvider.truckTargetUri,
            MeasurementDatabaseHelper.TRUCK_TARGET_COLUMNS,
            "measurement_id = " + measurementId,
            null, "load_index ASC"
        )!!

        val triples = ArrayList<IntTriple>()

        while (cursor.moveToNext()) {
            val triple = IntTriple()
            triple.setIgnored(measurementId)
            // Indices 2 to 4 are read by position, so they must line up with the column order of
            // TRUCK_TARGET_COLUMNS.
            triple.first = cursor.getInt(2)
            triple.second = cursor.getInt(3)
            triple.third = cursor.getInt(4)
            triples.add(triple)
        }

        cursor.close()
        return triples
    }

    private fun replaceAll(measurementId: Int, targets: List<IntTriple>) {
        context.contentResolver.delete(
            MyContentProvider.truckTargetUri,
            "measurement_id = " + measurementId,
            null
        )

        // An empty list gives an empty array, so the delete alone clears the measurement's
        // targets.
        val values = arrayOfNulls<ContentValues>(targets.size)

        for (i in targets.indices) {
            val target = targets[i]

            val cv = ContentValues()
            cv.put("measurement_id", measurementId)
            // Example: targets [a, b, c] are stored with load_index 0, 1 and 2, which is the order
            // the query sorts by.
            cv.put("load_index", i)
            cv.put("x", target.first)
            cv.put("y1", target.second)
            cv.put("y2", target.third)
            values[i] = cv
        }

        context.contentResolver.bulkInsert(MyContentProvider.truckTargetUri, values)
    }

    override fun findByMeasurement(measurement: Measurement): List<IntTriple> {
        val measurementId = measurement.measurementId!!
        return queryByMeasurementId(measurementId)
    }

    override fun replaceForMeasurement(measurement: Measurement, targets: List<IntTriple>) {
        val measurementId = measurement.measurementId!!
        replaceAll(measurementId, targets)
    }
}
