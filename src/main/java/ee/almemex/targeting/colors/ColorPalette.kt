/*
 * Turns a group id into a color by looking up its index in a caller's map and picking one of
 * sixteen fixed palette entries, with green as the fallback.
 */
package ee.almemex.targeting.colors

import android.graphics.Color

object ColorPalette {
    fun colorFor(indexMap: Map<Int, Int>?, groupId: Int?) = lookupColor(indexMap, groupId)

    private fun lookupColor(indexMap: Map<Int, Int>?, groupId: Int?): Int {
        // A null id or a null map means no lookup is possible, so the result is green.
        if (groupId == null || indexMap == null) return Color.GREEN
        return paletteColor(indexMap[groupId])
    }

    /**
     * An id missing from the map, or an index of 16 or above, gives green; the seventeenth group,
     * with index 16, is green.
     */
    private fun paletteColor(paletteIndex: Int?) = when(paletteIndex) {
        0 -> Color.parseColor("#a2c2e6")
        1 -> Color.parseColor("#4169e1")
        2 -> Color.parseColor("#bfef45")
        3 -> Color.parseColor("#fabebe")
        4 -> Color.parseColor("#469990")
        5 -> Color.parseColor("#ffe119")
        6 -> Color.parseColor("#e6beff")
        7 -> Color.parseColor("#f58231")
        8 -> Color.parseColor("#911eb4")
        9 -> Color.parseColor("#aaffc3")
        10 -> Color.parseColor("#808000")
        11 -> Color.parseColor("#ffd8b1")
        12 -> Color.parseColor("#000075")
        13 -> Color.parseColor("#a9a9a9")
        14 -> Color.parseColor("#ffffff")
        15 -> Color.parseColor("#f032e6")
        else -> Color.GREEN
    }
}
