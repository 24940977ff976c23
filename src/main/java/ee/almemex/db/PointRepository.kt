package ee.almemex.db

import ee.almemex.models.IntPair
import ee.almemex.models.Measurement

/** Point pairs stored for a measurement. */
interface PointRepository {

    fun findByMeasurement(measurement: Measurement): List<IntPair>

    /**
     * Replaces every stored pair for the measurement with targets.
     */
    fun replaceForMeasurement(measurement: Measurement, targets: List<IntPair>)
}
