package ee.almemex.inject;

import android.app.Application;

/**
 * What the graph is built from: the application. {@link AppComponentFactory} makes the services.
 */
public class AppModule {
    final Application application;

    public AppModule(Application application) {
        this.application = application;
    }
}
