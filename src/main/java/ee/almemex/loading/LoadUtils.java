package ee.almemex.loading;

/**
 * Static helpers over Loadable; clearLoad leaves its argument unchanged.
 */
public class LoadUtils {

	/** Intentionally does nothing. */
	public static void clearLoad(Loadable l) {
	}

}
