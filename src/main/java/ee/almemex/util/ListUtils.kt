package ee.almemex.util

import kotlin.math.max
import kotlin.math.min

// Splits a cyclic list into the part outside the index range and the part inside it.
fun <T> splitRange(list: List<T>, startIndex: Int, endIndex: Int, inclusive: Boolean): Pair<List<T>, List<T>> {
    val startRange: Int = min(startIndex, endIndex)
    val endRange: Int = max(startIndex, endIndex)

    // Size 6, indices 4 and 1: outside is [4,5,0] and inside is [1,2,3]. With inclusive set, both
    // endpoints land in both piles.
    val pile1 = list.subList(endRange, list.lastIndex + 1) + list.subList(0, startRange + (if (inclusive) 1 else 0))
    val pile2 = list.subList(startRange, endRange + (if (inclusive) 1 else 0))
    return pile1 to pile2
}

fun <R> List<R>.toArrayList(): ArrayList<R> {
    val list = ArrayList<R>()
    list.addAll(this)
    return list
}
