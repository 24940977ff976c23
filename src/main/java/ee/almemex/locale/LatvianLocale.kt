package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class LatvianLocale() : SupportedLocale() {

    /**
     * Bare language tag; any region of lv matches by language.
     */
    public override val locale: Locale = Locale.forLanguageTag("lv")

    public override val nameResId: Int = StringIds.latvian

    public override val iconResId: Int = Drawables.latvianIcon

}
