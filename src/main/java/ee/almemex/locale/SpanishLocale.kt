/*
 * Supplies the Spanish "es" locale together with the string resource naming it and the drawable
 * used as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class SpanishLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("es")

    public override val nameResId: Int = StringIds.spanish

    public override val iconResId: Int = Drawables.spanishIcon

}
