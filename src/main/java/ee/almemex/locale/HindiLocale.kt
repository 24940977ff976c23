/*
 * Supplies the Hindi "hi" locale together with the string resource naming it and the drawable used
 * as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class HindiLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("hi")

    public override val nameResId: Int = StringIds.hindi

    public override val iconResId: Int = Drawables.hindiIcon

}
