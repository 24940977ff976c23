/*
 * Supplies the Latvian "lv" locale together with the string resource naming it and the drawable
 * used as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class LatvianLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("lv")

    public override val nameResId: Int = StringIds.latvian

    public override val iconResId: Int = Drawables.latvianIcon

}
