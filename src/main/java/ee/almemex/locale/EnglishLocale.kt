package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class EnglishLocale() : SupportedLocale() {

    /**
     * Also returned as the fallback when no supported locale matches.
     */
    public override val locale: Locale = Locale.ENGLISH

    public override val nameResId: Int = StringIds.english

    public override val iconResId: Int = Drawables.englishIcon

}
