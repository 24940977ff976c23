/*
 * Supplies English, which the locale lookups also return when nothing matches, with its name
 * string and icon drawable.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class EnglishLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.ENGLISH

    public override val nameResId: Int = StringIds.english

    public override val iconResId: Int = Drawables.englishIcon

}
