/*
 * Immutable row holding a label, value and count plus lower and upper bounds, either of which may
 * be null.
 */
package ee.almemex.dialogs

internal class RangedEntry(
    label: String,
    value: Double,
    lowerBound: Double?,
    count: Int,
    upperBound: Double?
) {
    val label: String
    val value: Double
    val lowerBound: Double?
    val upperBound: Double?
    val count: Int

    init {
        this.label = label
        this.value = value
        this.lowerBound = lowerBound
        this.upperBound = upperBound
        this.count = count
    }
}
