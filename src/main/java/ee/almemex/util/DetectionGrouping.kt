/*
 * Totals detection counts and volumes by cull type, by assortment, and for detections with
 * neither. It can then force the assortment volumes to agree with a separately computed total.
 * Each detection's depth must already hold its volume, or grouping stops with an
 * IllegalStateException.
 */
package ee.almemex.util

import ee.almemex.models.Mark

fun groupDetections(detections: List<Mark>): GroupingResult {
    val assortmentCounts = mutableMapOf<Int, Int>()
    val cullTypeCounts = mutableMapOf<Int, Int>()
    val assortmentVolumes = mutableMapOf<Int, Double>()
    val cullTypeVolumes = mutableMapOf<Int, Double>()
    var ungroupedCount = 0
    var ungroupedVolume = 0.0
    for (detection in detections) {
        val volume = detection.depth ?: error("Must calc all diameter volumes before grouping")
        val code = detection.code
        val group = detection.group
        // Cull type wins: a detection with code 2 and group 5 counts only under cull type 2, so
        // each detection lands in exactly one bucket.
        when {
            code != null -> {
                cullTypeCounts[code] = (cullTypeCounts[code] ?: 0) + 1
                cullTypeVolumes[code] = (cullTypeVolumes[code] ?: 0.0) + volume
            }
            group != null -> {
                assortmentCounts[group] = (assortmentCounts[group] ?: 0) + 1
                assortmentVolumes[group] = (assortmentVolumes[group] ?: 0.0) + volume
            }
            else -> {
                ungroupedCount += 1
                ungroupedVolume += volume
            }
        }

    }

    return GroupingResult(assortmentCounts, cullTypeCounts, assortmentVolumes, cullTypeVolumes, ungroupedCount, ungroupedVolume)
}

fun withAdjustedDiameter(diameterGrouping: GroupingResult, adjustedDiameterVolume: Double, groupId: Int): GroupingResult {
    val calculatedVolumes: MutableMap<Int, Double> = diameterGrouping.volumesByAssortment.toMutableMap()
    val excludingVolumes = calculatedVolumes.filter { it.key != groupId }
    // The given group absorbs the difference, so assortment and cull-type volumes together equal
    // the adjusted total; ungrouped volume is not subtracted. With a total of 10, other
    // assortments at 3 and cull types at 2, the group gets 5. Counts are left unchanged.
    val adjustedVolume = adjustedDiameterVolume - excludingVolumes.values.sum() - diameterGrouping.volumesByCullType.values.sum()

    calculatedVolumes[groupId] = adjustedVolume

    return diameterGrouping.copy(volumesByAssortment = calculatedVolumes)
}

/** The functions above for callers that name the class. */
object DetectionGrouping {
    @JvmStatic
    fun groupDetections(detections: List<Mark>): GroupingResult = ee.almemex.util.groupDetections(detections)

    @JvmStatic
    fun withAdjustedDiameter(diameterGrouping: GroupingResult, adjustedDiameterVolume: Double, groupId: Int): GroupingResult =
        ee.almemex.util.withAdjustedDiameter(diameterGrouping, adjustedDiameterVolume, groupId)
}
