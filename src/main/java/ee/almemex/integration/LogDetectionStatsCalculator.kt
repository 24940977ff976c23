/*
 * Builds log statistics for one measurement. computeStats loads its detections, averages their
 * diameters and uses countByFormula to turn log groups into rounded-diameter counts, for all logs
 * and per assortment and cull type.
 */
package ee.almemex.integration

import ee.almemex.calc.DetectionAverages
import ee.almemex.inject.Injector
import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement

/**
 * The volume formula rounds each detection's radius to a diameter, and equal diameters are
 * tallied; diameters 20, 20 and 24 give {20=2, 24=1}, and an empty list gives an empty map.
 */
private fun countByFormula(
	measurement: Measurement,
	logDetections: List<LogDetection>,
	logLength: Double,
	taper: Double?
): Map<Int, Int> {
	val formula = Injector.component().volumeFormulas.get(measurement.formula)
	val roundingMode = Injector.component().measurementFormatter().getUnitSystem()
	val timberTypeId = measurement.timberTypeId

	return mutableMapOf<Int, Int>().also {
		logDetections
			.map {
				formula.roundedDiameter(
					it.cmRadius,
					logLength,
					roundingMode,
					timberTypeId,
					taper
				)
			}
			.forEach { diameter ->
				it[diameter] = it.getOrElse(diameter) { 0 } + 1
			}
	}
}

fun computeStats(measurement: Measurement): LogDetectionStats {
	val logs = Injector.component().logDetections().getDetections(measurement)
	val formula = Injector.component().volumeFormulas.get(measurement.formula)
	// Only the first pile's log length is used, and an empty pile list throws here.
	val logLength = measurement.piles[0].logLength
	val roundingMode = Injector.component().measurementFormatter().getUnitSystem()
	val timberTypeId = measurement.timberTypeId
	val taper = measurement.taper

	val averageDiameter = DetectionAverages.averageCoefficient(
		logs,
		formula.getId(),
		logLength,
		roundingMode,
		timberTypeId,
		taper
	)
	val totalLogCounts = countByFormula(measurement, logs, measurement.piles[0].logLength, taper)

	// Logs without an assortment are skipped, so these counts can sum to less than logCount.
	val logDetectionsByAssortment = logs
		.filter { it.assortment != null }
		.groupBy { it.assortment!! }
	val logCountsByAssortment = logDetectionsByAssortment
		.mapValues {
			countByFormula(measurement, it.value, logLength, taper)
		}

	val logDetectionsByCull = logs
		.filter { it.cullType != null }
		.groupBy { it.cullType!! }
	val logCountsByCull = logDetectionsByCull
		.mapValues {
			countByFormula(measurement, it.value, logLength, taper)
		}

	return LogDetectionStats(logs.size, averageDiameter, totalLogCounts, logCountsByAssortment, logCountsByCull)
}
