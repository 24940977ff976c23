/*
 * Supplies the "zh-CN" locale with its name string and icon drawable; equality compares only its
 * "zh" language part.
 */
package ee.almemex.locale

import ee.almemex.R.drawable as Drawables
import ee.almemex.R.string as StringIds
import java.util.Locale

public class ChineseLocale() : SupportedLocale() {

    public override val locale: Locale = Locale.forLanguageTag("zh-CN")

    public override val nameResId: Int = StringIds.chinese

    public override val iconResId: Int = Drawables.chineseIcon

}
