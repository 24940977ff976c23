package ee.almemex.db

import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement

/** Persistence for log detections */
interface DetectionStore {
	/** Get log detections for a measurement */
	fun getDetections(measurement: Measurement): List<LogDetection>

	/** Save log detections for a measurement */
	fun saveDetections(measurement: Measurement, detections: List<LogDetection>)
}
