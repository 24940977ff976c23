package ee.almemex.db

import ee.almemex.models.IntTriple
import ee.almemex.models.Measurement

/** Load targets (x, y1, y2) stored for a measurement. */
interface LoadRepository {

    fun findByMeasurement(measurement: Measurement): List<IntTriple>

    /**
     * Replaces every stored target for the measurement, keeping list order.
     */
    fun replaceForMeasurement(measurement: Measurement, targets: List<IntTriple>)
}
