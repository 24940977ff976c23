/*
 * Maps integer wood codes to WoodType. Unlisted codes, such as 8 or 1004, give UNKNOWN.
 */
package ee.almemex.util

object WoodTypeMapper {
    @JvmStatic
    fun woodTypeFromCode(code: Int): WoodType =
        when (code) {
            1, 2 -> WoodType.SOFTWOOD

            3, 4, 5, 6, 7, 9, 10 -> WoodType.HARDWOOD

            1001, 1003 -> WoodType.SOFTWOOD

            1002 -> WoodType.HARDWOOD

            else -> WoodType.UNKNOWN
        }
}
