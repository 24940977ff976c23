/*
 * Supplies the Japanese "ja" locale together with the string resource naming it and the drawable
 * used as its icon.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class JapaneseLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("ja")

    public override val nameResId: Int = StringIds.japanese

    public override val iconResId: Int = Drawables.japaneseIcon

}
