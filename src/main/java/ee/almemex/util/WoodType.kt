/*
 * Classifies wood as hardwood or softwood, with UNKNOWN for everything else.
 */
package ee.almemex.util

enum class WoodType {
    HARDWOOD,
    SOFTWOOD,
    UNKNOWN
}
