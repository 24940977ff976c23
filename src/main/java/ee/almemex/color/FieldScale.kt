/*
 * Returns fixed integer scale values for a field in a given unit and throws for every pair it does
 * not list. primaryScale knows only Diameter and Depth, and secondaryScale knows only Diameter,
 * Radius and Area. Both accept only Centimeter or Inch, so a caller must pass a unit already
 * resolved for that field.
 */
package ee.almemex.color

object FieldScale {
    /**
     * Diameter in Inch yields 400, while a field such as Height reaches the outer else and throws
     * IllegalArgumentException whatever the unit.
     */
    fun primaryScale(field: Field, unit: Unit): Int =
        when (field) {
            Field.Diameter ->
                when (unit) {
                    Unit.LengthUnit.Centimeter -> 1000
                    Unit.LengthUnit.Inch -> 400
                    else -> throw IllegalArgumentException(
                        "Invalid field and unit combo. Field: $field; Unit: $unit"
                    )
                }
            Field.Depth ->
                when (unit) {
                    Unit.LengthUnit.Centimeter -> 200
                    Unit.LengthUnit.Inch -> 80
                    else -> throw IllegalArgumentException(
                        "Invalid field and unit combo. Field: $field; Unit: $unit"
                    )
                }
            else -> throw IllegalArgumentException(
                "Invalid field and unit combo. Field: $field; Unit: $unit"
            )
        }

    fun secondaryScale(field: Field, unit: Unit): Int =
        when (field) {
            Field.Diameter ->
                when (unit) {
                    Unit.LengthUnit.Centimeter -> 100
                    Unit.LengthUnit.Inch -> 40
                    else -> throw IllegalArgumentException(
                        "Invalid field and unit combo. Field: $field; Unit: $unit"
                    )
                }
            // Radius and Area share one pair of values, so changing this branch changes both.
            Field.Radius, Field.Area ->
                when (unit) {
                    Unit.LengthUnit.Centimeter -> 200
                    Unit.LengthUnit.Inch -> 80
                    else -> throw IllegalArgumentException(
                        "Invalid field and unit combo. Field: $field; Unit: $unit"
                    )
                }
            else -> throw IllegalArgumentException(
                "Invalid field and unit combo. Field: $field; Unit: $unit"
            )
        }
}
