/*
 * Supplies the Lithuanian "lt" locale together with the string resource naming it and the drawable
 * used as its icon in lists.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class LithuanianLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("lt")

    public override val nameResId: Int = StringIds.lithuanian

    public override val iconResId: Int = Drawables.lithuanianIcon

}
