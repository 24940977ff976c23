/*
 * Summary of a measurement's logs: count, average diameter and per-diameter count maps.
 */
package ee.almemex.integration

data class LogDetectionStats(
	val logCount: Int,
	val averageDiameter: Double,
	val totalLogCounts: Map<Int, Int>,
	val logCountsByAssortment: Map<Int, Map<Int, Int>>,
	val logCountsByCull: Map<Int, Map<Int, Int>>
)
