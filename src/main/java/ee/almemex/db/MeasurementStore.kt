package ee.almemex.db

import ee.almemex.models.Measurement

/** Persistence for measurements */
interface MeasurementStore {
	fun getCount(): Int
	fun countMeasurements(isUploaded: Boolean): Int
	/**
	 * Both the list and its elements are nullable, so callers must handle null at each level.
	 */
	fun getMeasurements(isUploaded: Boolean): MutableList<Measurement?>?
	fun getMeasurementIds(): MutableList<Int?>?
	fun get(measurementId: Int): Measurement
	fun updateMeasurement(m: Measurement)
	fun put(m: Measurement, preexisting: Boolean = false)
	fun deleteMeasurement(m: Measurement)
}
