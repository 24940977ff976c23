package ee.almemex.dialogs

import ee.almemex.models.Species
import java.util.Comparator

internal class StorageComparator : Comparator<Species> {
    override fun compare(o1: Species, o2: Species): Int {
        // Missing lower bounds count as 0.0; equal bounds fall back to name order
        val d1 = o1.getLowerBound() ?: 0.0
        val d2 = o2.getLowerBound() ?: 0.0

        if (d1 == d2) {
            return o1.name.compareTo(o2.name)
        }
        // Ascending by lower bound, so a null bound sorts together with an explicit 0.0.
        return if (d1 > d2) 1 else -1
    }
}
