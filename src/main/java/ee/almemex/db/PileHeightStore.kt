package ee.almemex.db

import ee.almemex.models.Bounds
import ee.almemex.models.Measurement

/** Persistence for measurement pile height lines */
interface PileHeightStore {
	/** Get pile height lines for a measurement */
	fun getHeightLines(measurement: Measurement): List<Bounds>

	/** Save pile height lines for a measurement */
	fun saveHeightLines(measurement: Measurement, heightLines: List<Bounds>)
}
