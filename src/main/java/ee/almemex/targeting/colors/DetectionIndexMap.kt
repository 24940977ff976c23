/*
 * Numbers detection groups in first-seen order, and indexOf returns their palette color, not the
 * number.
 */
package ee.almemex.targeting.colors

import ee.almemex.models.Mark

class DetectionIndexMap {
    private val indexes = HashMap<Int, Int>()

    fun indexOf(groupId: Int?) = ColorPalette.colorFor(indexes, groupId)

    fun register(groupId: Int?) {
        if (groupId != null && !indexes.containsKey(groupId)) {
            // The first new group gets 0 and the next gets 1; null and repeated groups are
            // skipped.
            indexes[groupId] = indexes.size
        }
    }

    fun registerAll(detections: List<Mark>) {
        detections.forEach { register(it.group) }
    }
}
