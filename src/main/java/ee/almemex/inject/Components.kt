package ee.almemex.inject

/** The app's graph, as [Injector.component] gives it. */
fun component(): AppComponent = Injector.component()
