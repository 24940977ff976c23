/*
 * Checks that LocaleHelper saves the chosen app language and applies it again. Each supported
 * locale is set, read back as the saved one, and seen in a context wrapped for a screen. A
 * configuration later switched to another language is detected and put back to the saved one. Both
 * tests set English again when they finish, so English is what stays saved.
 */
package ee.almemex.util;

import android.app.Application;
import android.content.res.Configuration;

import ee.almemex.NewProcess;
import ee.almemex.locale.EnglishLocale;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.locale.SupportedLocale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Switching the app language among the supported locales. */
@RunWith(RobolectricTestRunner.class)
public class LocaleSwitchingTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everySupportedLanguageIsSavedAndRestored() {
        List<SupportedLocale> locales = LocaleHelper.getSupportedLocales();
        // The number of supported locales is pinned at 17, so adding or removing a locale means
        // changing this number too.
        assertEquals(17, locales.size());
        for (SupportedLocale locale : locales) {
            LocaleHelper.setLocale(app, locale);
            // Only the getLanguage2 codes are compared, so locales that differ only in region
            // would pass here.
            assertEquals(locale.getLanguage2(), LocaleHelper.getSavedLocale(app).getLanguage2());
            // Screens wrap their context with the saved language
            assertEquals(locale.getLanguage2(),
                    LocaleHelper.wrapContext(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        LocaleHelper.setLocale(app, new EnglishLocale());
    }

    @Test
    public void aDifferentConfigurationIsPutBackToTheSavedLanguage() {
        // Nothing saved: no fix, and the saved language reads as English
        assertFalse(LocaleHelper.fixLocaleIfNeeded(app));
        assertEquals("en", LocaleHelper.getSavedLocale(app).getLanguage2());

        // The Estonian entry is found from a platform Locale, the same lookup that maps an
        // unsupported language to English further down.
        SupportedLocale estonian = LocaleHelper.findLocaleByLocale(new Locale("et", "EE"));
        LocaleHelper.setLocale(app, estonian);
        // Something else (a system change) puts German into the app's configuration
        Configuration config = app.getResources().getConfiguration();
        config.setLocale(Locale.GERMAN);
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        // fixLocaleIfNeeded returns true when the configuration's language differs from the saved
        // one and puts the saved one back. The next call finds them equal and returns false.
        assertTrue(LocaleHelper.fixLocaleIfNeeded(app));
        assertEquals("et", LocaleHelper.getCurrentLocale(app).getLanguage2());
        assertFalse(LocaleHelper.fixLocaleIfNeeded(app));
        // An unsupported language falls back to English
        assertEquals("en", LocaleHelper.findLocaleByLocale(new Locale("fi")).getLanguage2());
        LocaleHelper.setLocale(app, new EnglishLocale());
    }
}
