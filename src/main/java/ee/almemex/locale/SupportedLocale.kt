/*
 * Defines the shape each app language takes: a Java locale, a name string resource and an icon
 * drawable, compared by language code.
 */
package ee.almemex.locale

import java.util.Locale

/**
 * Represents a supported locale within the app.
 */
public abstract class SupportedLocale() {

    public abstract val locale: Locale
    public abstract val nameResId: Int
    public abstract val iconResId: Int

    public fun getLanguage2(): String {
        return locale.getLanguage()
    }

    /**
     * Matches by language code alone, so "de-AT" equals German; a String argument is read as a
     * bare language code.
     */
    public override fun equals(other: Any?): Boolean {
        return when (other) {
            is SupportedLocale -> other.locale.getLanguage() == this.locale.getLanguage()
            is Locale -> other.getLanguage() == this.locale.getLanguage()
            is String -> Locale(other).getLanguage() == this.locale.getLanguage()
            else -> false
        }
    }

    /**
     * Folds the locale hash and both resource ids together, multiplying by 31 before each
     * addition.
     */
    public override fun hashCode(): Int {
        var hash: Int = locale.hashCode()
        hash = hash * 31 + nameResId
        hash = hash * 31 + iconResId
        return hash
    }

}
