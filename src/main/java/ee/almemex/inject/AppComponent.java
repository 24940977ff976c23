package ee.almemex.inject;

/**
 * The app's full graph; built by {@link AppComponentFactory}.
 */
public abstract class AppComponent extends Injector {
}
