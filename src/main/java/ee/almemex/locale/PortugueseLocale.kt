/*
 * Supplies the Portuguese "pt" locale with its name string and icon; regional variants such as
 * "pt-BR" match it.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class PortugueseLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("pt")

    public override val nameResId: Int = StringIds.portuguese

    public override val iconResId: Int = Drawables.portugueseIcon

}
