/*
 * Contract for supplying the list of supported locale processors.
 */
package ee.almemex.inject

import ee.almemex.locale.SupportedLocale

interface ProcessorProvider {
	fun createProcessors(): List<SupportedLocale>
}
