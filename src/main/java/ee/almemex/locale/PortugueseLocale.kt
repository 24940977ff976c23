package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class PortugueseLocale() : SupportedLocale() {

    /**
     * Bare language tag; pt-BR and pt-PT both match this entry.
     */
    public override val locale: Locale = Locale.forLanguageTag("pt")

    public override val nameResId: Int = StringIds.portuguese

    public override val iconResId: Int = Drawables.portugueseIcon

}
