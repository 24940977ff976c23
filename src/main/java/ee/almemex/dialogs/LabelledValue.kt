/*
 * Immutable holder pairing a display label with a numeric value and count.
 */
package ee.almemex.dialogs

internal class LabelledValue(val label: String, val value: Double, val count: Int)
