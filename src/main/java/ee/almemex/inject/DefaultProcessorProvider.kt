/*
 * Supplies the fixed set of supported locale objects through the ProcessorProvider contract, so
 * callers get every built-in locale from one place.
 */
package ee.almemex.inject

import ee.almemex.locale.ChineseLocale
import ee.almemex.locale.EnglishLocale
import ee.almemex.locale.EstonianLocale
import ee.almemex.locale.FrenchLocale
import ee.almemex.locale.GeorgianLocale
import ee.almemex.locale.GermanLocale
import ee.almemex.locale.HindiLocale
import ee.almemex.locale.ItalianLocale
import ee.almemex.locale.JapaneseLocale
import ee.almemex.locale.LatvianLocale
import ee.almemex.locale.LithuanianLocale
import ee.almemex.locale.PolishLocale
import ee.almemex.locale.PortugueseLocale
import ee.almemex.locale.RussianLocale
import ee.almemex.locale.SlovenianLocale
import ee.almemex.locale.SpanishLocale
import ee.almemex.locale.SupportedLocale
import ee.almemex.locale.ThaiLocale

class DefaultProcessorProvider : ProcessorProvider {
	override fun createProcessors(): List<SupportedLocale> {
		// Each call builds a new list of fresh instances, seventeen locales in total. The order
		// shown here is kept, from Chinese first to Thai last, so adding a locale means adding its
		// constructor to this list.
		return listOf(
			ChineseLocale(), GermanLocale(), EstonianLocale(), EnglishLocale(), SpanishLocale(),
			FrenchLocale(), ItalianLocale(), LatvianLocale(), LithuanianLocale(), PolishLocale(),
			PortugueseLocale(), RussianLocale(), SlovenianLocale(), GeorgianLocale(),
			JapaneseLocale(), HindiLocale(), ThaiLocale()
		)
	}
}
