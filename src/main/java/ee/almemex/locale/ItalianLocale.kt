/*
 * Supplies the built-in Italian locale together with the string resource naming it and the
 * drawable used as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class ItalianLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.ITALIAN

    public override val nameResId: Int = StringIds.italian

    public override val iconResId: Int = Drawables.italianIcon

}
