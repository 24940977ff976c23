package ee.almemex.inject;

/**
 * The graph as the base application sees it (see {@link BaseInjector}).
 */
public abstract class AppComponent2 extends BaseInjector {
}
