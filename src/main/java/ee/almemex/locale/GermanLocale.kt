package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class GermanLocale() : SupportedLocale() {

    /**
     * Language-only constant; any German region matches this entry by language.
     */
    public override val locale: Locale = Locale.GERMAN

    public override val nameResId: Int = StringIds.german

    public override val iconResId: Int = Drawables.germanIcon

}
