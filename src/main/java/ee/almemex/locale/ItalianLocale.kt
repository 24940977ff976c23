package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class ItalianLocale() : SupportedLocale() {

    /**
     * Language-only constant; any Italian region matches this entry by language.
     */
    public override val locale: Locale = Locale.ITALIAN

    public override val nameResId: Int = StringIds.italian

    public override val iconResId: Int = Drawables.italianIcon

}
