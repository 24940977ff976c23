/*
 * Holds one selectable value with its rank and hidden flag.
 */
package ee.almemex.models

data class SelectionValue(
    val value: String,
    val rank: Int,
    val hidden: Boolean
)
