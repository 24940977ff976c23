/*
 * Supplies the Polish "pl" locale together with the string resource naming it and the drawable
 * used as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class PolishLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("pl")

    public override val nameResId: Int = StringIds.polish

    public override val iconResId: Int = Drawables.polishIcon

}
