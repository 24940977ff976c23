/*
 * Builds the timber quality list from a string-array resource plus three fixed extra entries, and
 * checks ids against the same numbering; JvmName exposes these to Java as static methods of
 * TimberTypes.
 */
@file:JvmName("TimberTypes")

package ee.almemex.util

import android.content.Context
import ee.almemex.R.array as ArrayRes
import ee.almemex.R.string as StringIds
import ee.almemex.models.TimberQuality

fun loadTimberTypes(context: Context): List<TimberQuality> {
    val typeList = ArrayList<TimberQuality>()

    val types = context.resources.getStringArray(ArrayRes.wood_types_array)
    for (i in types.indices) {
        // Ids are 1-based array positions: a 5-entry array gives ids 1 to 5.
        typeList.add(TimberQuality(i + 1, types[i]))
    }

    typeList.add(TimberQuality(1001, context.getString(StringIds.timber_type_1001)))
    typeList.add(TimberQuality(1002, context.getString(StringIds.timber_type_1002)))
    typeList.add(TimberQuality(1003, context.getString(StringIds.timber_type_1003)))

    return typeList
}

fun isValidTimberType(context: Context, timberType: TimberQuality) = isValidTypeId(context, timberType.id)

fun isValidTypeId(context: Context, id: Int):Boolean {
    val types = context.resources.getStringArray(ArrayRes.wood_types_array)
    // Must stay in step with loadTimberTypes: array positions plus ids 1001 to 1003.
    return id in 1..types.size || id in 1001..1003
}
