/*
 * Application base that sets up shared services once per process and then hooks into the lifecycle
 * of every activity. Subclasses supply the injector configuration and the list of feature sources.
 * onCreate initialises the injector, the crash reporter and OpenCV, applies the system locale on a
 * first launch, and registers the feature sources with the shared FeatureRegistry. A lifecycle
 * callback then repeats the reporter setup and the locale correction whenever an activity is
 * created, and saves the current tutorial state whenever an activity saves its instance state.
 */
package ee.almemex;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import ee.almemex.inject.AppComponent2;
import ee.almemex.inject.BaseInjector;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.util.OpenCvUtils;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.FeatureSource;

import java.util.List;

public abstract class BaseApplication extends MultiDexApplication {
    protected abstract List<FeatureSource> getSyncJobs();

    protected abstract AppComponent2 getApiConfig();

    @Override
    public void onCreate() {
        super.onCreate();

        // The injector is set up first in onCreate, using the configuration from the subclass.
        BaseInjector.init(getApiConfig());
        BugsnagReporter.init(this);
        OpenCvUtils.initOpenCv(this);
        setLocale();

        FeatureRegistry registry = FeatureRegistry.INSTANCE;
        registry.registerProviders(getSyncJobs());

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                BugsnagReporter.init(BaseApplication.this);
                LocaleHelper.fixLocaleIfNeeded(BaseApplication.this);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                TutorialManager.saveCurrent();
            }
        });
    }

    private void setLocale() {
        SharedPreferences preferences = PreferencesProvider.getDefaultPreferences(this);
        // A missing first_launch key reads as true, so the system locale is applied; this method
        // never writes the key itself.
        if (preferences.getBoolean("first_launch", true)) {
            LocaleHelper.setLocale(this, LocaleHelper.getSystemLocale());
        }
    }
}
