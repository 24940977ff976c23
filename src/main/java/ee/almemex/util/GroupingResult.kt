/*
 * Holds counts and volumes grouped by assortment and by cull type, plus a default count and
 * volume, as one value.
 */
package ee.almemex.util

data class GroupingResult(
        val countsByAssortment: Map<Int, Int>,
        val countsByCullType: Map<Int, Int>,
        val volumesByAssortment: Map<Int, Double>,
        val volumesByCullType: Map<Int, Double>,
        val defaultCount: Int,
        val defaultVolume: Double
)
