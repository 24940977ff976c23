package ee.almemex.locale

import ee.almemex.base.Drawables
import ee.almemex.base.StringIds
import java.util.Locale

public class ChineseLocale() : SupportedLocale() {

    /**
     * Only the language zh takes part in matching; the CN region does not.
     */
    public override val locale: Locale = Locale.forLanguageTag("zh-CN")

    public override val nameResId: Int = StringIds.chinese

    public override val iconResId: Int = Drawables.chineseIcon

}
