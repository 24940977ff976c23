/*
 * A closed set of measurement kinds that the mapping, scaling and formatting code switch on to
 * pick units.
 */
package ee.almemex.color

/**
 * The class is sealed and has only object members, so when expressions over it can be exhaustive
 * without an else branch, as UnitMapper's are.
 */
sealed class Field {
    object Diameter : Field()
    object Height : Field()
    object Girth : Field()
    object Length : Field()
    object Radius : Field()
    object Circumference : Field()
    object Area : Field()
    object Load : Field()
    object Depth : Field()
    object Distance : Field()
    object Density : Field()
    object Mass : Field()
    object Stack : Field()
    object Bark : Field()
    object Taper : Field()
    object Weight : Field()
    object Slope : Field()
    object Lumber : Field()
}
