/*
 * Supplies the Slovenian "sl" locale together with the string resource naming it and the drawable
 * used as its icon in lists.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class SlovenianLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("sl")

    public override val nameResId: Int = StringIds.slovenian

    public override val iconResId: Int = Drawables.slovenianIcon

}
