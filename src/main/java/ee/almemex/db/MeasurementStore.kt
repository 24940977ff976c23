/*
 * Declares measurement persistence: counting, listing by upload state, loading by id, deleting,
 * saving and loading details, with retainOriginalId defaulting to false.
 */
package ee.almemex.db

import ee.almemex.models.Measurement

/** Persistence for measurements */
interface MeasurementStore {
	fun getCount(): Int
	fun countMeasurements(isUploaded: Boolean): Int
	fun getMeasurements(isUploaded: Boolean): List<Measurement>
	fun getMeasurementIds(): List<Int>
	fun get(measurementId: Int): Measurement
	fun delete(m: Measurement)
	fun save(m: Measurement, retainOriginalId: Boolean = false)
	fun loadDetails(m: Measurement)
}
