package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class RussianLocale() : SupportedLocale() {

    /**
     * Bare language tag; any region of ru matches by language.
     */
    public override val locale: Locale = Locale.forLanguageTag("ru")

    public override val nameResId: Int = StringIds.russian

    public override val iconResId: Int = Drawables.russianIcon

}
