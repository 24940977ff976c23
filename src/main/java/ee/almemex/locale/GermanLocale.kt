/*
 * Supplies the built-in German locale together with the string resource naming it and its icon
 * drawable.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class GermanLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.GERMAN

    public override val nameResId: Int = StringIds.german

    public override val iconResId: Int = Drawables.germanIcon

}
