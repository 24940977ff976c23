package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class GeorgianLocale() : SupportedLocale() {

    /**
     * Bare language tag; any region of ka matches by language alone.
     */
    public override val locale: Locale = Locale.forLanguageTag("ka")

    public override val nameResId: Int = StringIds.georgian

    public override val iconResId: Int = Drawables.georgianIcon

}
