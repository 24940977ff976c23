/*
 * Supplies the app's dependency graph and startup hooks: getApiConfig builds the component and
 * caches it, and onCreate hands that same instance to Injector before starting Intercom.
 * getSyncJobs contributes no feature sources.
 */
package ee.almemex;

import ee.almemex.inject.AppComponent;
import ee.almemex.inject.AppComponentFactory;
import ee.almemex.inject.AppModule;
import ee.almemex.inject.Injector;
import ee.almemex.util.IntercomHelper;
import ee.almemex.util.features.FeatureSource;

import java.util.ArrayList;
import java.util.List;

public class Application2 extends BaseApplication {

    private AppComponent component;

    @Override protected List<FeatureSource> getSyncJobs() {
        ArrayList<FeatureSource> jobs = new ArrayList<>();

        return jobs;
    }

    /**
     * Built on the first call; each later call returns the same cached component, so Injector and
     * subclasses share one instance.
     */
    @Override protected AppComponent getApiConfig() {
        if (component == null) {
            AppComponentFactory.AppComponentBuilder builder = AppComponentFactory.builder();
            builder.appModule(new AppModule(this));
            component = builder.build();
        }

        return component;
    }

    @Override public void onCreate() {
        super.onCreate();

        Injector.init(getApiConfig());
        IntercomHelper.initializeIntercom(this);
    }
}
