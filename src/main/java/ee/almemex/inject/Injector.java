package ee.almemex.inject;

/**
 * Static access to the app's graph, typed as the full {@link AppComponent}. It shares its one
 * instance with {@link BaseInjector}.
 */
public abstract class Injector extends AppComponent2 {

    public static void init(AppComponent appComponent) {
        BaseInjector.init(appComponent);
    }

    public static AppComponent component() {
        return (AppComponent) BaseInjector.component();
    }
}
