package ee.almemex.constants

/**
 * The measurement group ids a picture folder exists for: 0 inventory, 1 incoming, 2 outgoing,
 * 3 uncategorized.
 */
object SupportedFormats {
    @JvmField
    val FORMATS: List<Int> = listOf(0, 1, 2, 3)
}
