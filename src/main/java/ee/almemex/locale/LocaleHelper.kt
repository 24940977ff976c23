package ee.almemex.locale

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import ee.almemex.R.string as StringIds
import ee.almemex.inject.BaseInjector
import ee.almemex.inject.ProcessorProvider
import ee.almemex.util.AppLog
import ee.almemex.util.DeviceUtils
import ee.almemex.util.PreferencesProvider
import java.util.Locale

/**
 * Encapsulates management of language/locale for the application.
 */
public object LocaleHelper {

    /**
     * Returns the list of locales supported by this app.
     */
    @JvmStatic
    public fun getSupportedLocales(): List<SupportedLocale> {
        // Lookups below walk this list in order and return the first language match.
        return getInjectorComponent().createProcessors()
    }

    /**
     * Returns the locale which is set in the OS.
     */
    @JvmStatic
    public fun getSystemLocale(): SupportedLocale {
        // From API 24 the configuration holds a list, and its first entry is the preferred locale.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return findLocaleByLocale(Resources.getSystem().getConfiguration().getLocales().get(0))
        } else {
            return findLocaleByLocale(Resources.getSystem().getConfiguration().locale)
        }
    }

    /**
     * Checks if the locale of the context's configuration differs from the saved locale, then applies the saved one.
     */
    @JvmStatic
    public fun fixLocaleIfNeeded(context: Context): Boolean {
        // Checked on its own because getSavedLocale falls back to English when nothing is stored;
        // with no stored value no fix is applied.
        val isSavedLocale: Boolean = PreferencesProvider.getDefaultPreferences(context).contains("locale")
        val currentLocale: SupportedLocale = getCurrentLocale(context)
        val savedLocale: SupportedLocale = getSavedLocale(context)
        // Compares language only, so a regional variant of the saved language needs no fix.
        val isFixNeeded: Boolean = isSavedLocale && currentLocale != savedLocale
        AppLog.logDebug("fixLocaleIfNeeded: current ${currentLocale}, " + " needed ${savedLocale}, " + " isFixNeeded ${isFixNeeded}")
        if (isFixNeeded) {
            setLocale(context, savedLocale)
        }
        return isFixNeeded
    }

    /**
     * Returns the locale which is currently set in the app's context.
     */
    @JvmStatic
    public fun getCurrentLocale(context: Context): SupportedLocale {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return findLocaleByLocale(context.getResources().getConfiguration().getLocales().get(0))
        } else {
            return findLocaleByLocale(context.getResources().getConfiguration().locale)
        }
    }

    /**
     * Returns the locale which is saved in shared preferences, which will be used for the app.
     * If no locale setting is saved in shared preferences, returns English as default.
     */
    @JvmStatic
    public fun getSavedLocale(context: Context): SupportedLocale {
        // The stored value is a name string, not a language code, and is matched against each
        // locale's name resolved in this context.
        val locale: String = PreferencesProvider.getDefaultPreferences(context).getString(
                "locale", context.getString(StringIds.english))!!
        return findLocaleByName(context, locale)
    }

    @JvmStatic
    public fun findLocaleByLocale(locale: Locale): SupportedLocale {
        for (supportedLocale: SupportedLocale in getInjectorComponent().createProcessors()) {
            // Matches on language alone, so en-GB resolves to English.
            if (supportedLocale.equals(locale)) {
                return supportedLocale
            }
        }
        // Return English by default
        return EnglishLocale()
    }

    /**
     * Returns the currently-supported locale with the given localized name.
     */
    private fun findLocaleByName(context: Context, name: String): SupportedLocale {
        for (supportedLocale: SupportedLocale in getInjectorComponent().createProcessors()) {
            // Both sides resolve through the same context, so the stored name must equal the
            // string in the current resource language.
            if (context.getString(supportedLocale.nameResId) == name) {
                return supportedLocale
            }
        }
        // Return English by default
        return EnglishLocale()
    }

    /**
     * Applies the given locale to the context's resources and stores the locale preference.
     */
    @JvmStatic
    @SuppressLint("ApplySharedPref")
    public fun setLocale(context: Context, locale: SupportedLocale) {
        Locale.setDefault(locale.locale)
        val config: Configuration = context.getResources().getConfiguration()
        config.locale = locale.locale
        // Updated before the preference is written, so localeValue below resolves in the new
        // language.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics())
        // Apply changes to shared preferences
        PreferencesProvider.getDefaultPreferences(context).edit().putString(
                "locale", context.getString(StringIds.localeValue)).commit()
        // Runs after commit, so the listener sees the new value already saved.
        BaseInjector.component().localeChangeListener().initialize(context)
    }

    /**
     * Wraps the base context around a ContextWrapper so that it applies the app's
     * locale as saved in the app's preferences.
     */
    @JvmStatic
    @SuppressLint("NewApi")
    public fun wrapContext(context: Context): ContextWrapper {
        val config: Configuration = context.getResources().getConfiguration()
        val locale: SupportedLocale = getSavedLocale(context)
        var wrappedContext: Context
        // API 24 and up also needs the locale list, since resources use its first entry there.
        if (DeviceUtils.getSdkVersion() >= 24) {
            config.setLocale(locale.locale)
            val localeList: LocaleList = LocaleList(locale.locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            wrappedContext = context.createConfigurationContext(config)
        } else if (DeviceUtils.getSdkVersion() >= 17) {
            config.setLocale(locale.locale)
            wrappedContext = context.createConfigurationContext(config)
        } else {
            // createConfigurationContext does not exist below API 17, so the call fails fast
            // instead.
            throw RuntimeException("Method should not be called if api version is below 17")
        }
        return ContextWrapper(wrappedContext)
    }

    private fun getInjectorComponent(): ProcessorProvider {
        return BaseInjector.component().processorProvider()
    }

}
