/*
 * Orders FieldItem values alphabetically by fieldName, ignoring letter case.
 */
package ee.almemex

import ee.almemex.pilefields.FieldItem

internal object CaseInsensitiveComparator : Comparator<FieldItem> {
	override fun compare(a: FieldItem, b: FieldItem) =
		String.CASE_INSENSITIVE_ORDER.compare(a.fieldName,
			b.fieldName)
}
