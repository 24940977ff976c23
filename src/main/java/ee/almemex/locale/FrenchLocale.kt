/*
 * Supplies the built-in French locale together with the string resource naming it and its icon
 * drawable.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class FrenchLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.FRENCH

    public override val nameResId: Int = StringIds.french

    public override val iconResId: Int = Drawables.frenchIcon

}
