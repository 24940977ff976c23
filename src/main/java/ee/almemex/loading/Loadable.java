/*
 * Marker interface with no methods, implemented by LoadingPile and taken by LoadUtils.clearLoad.
 */
package ee.almemex.loading;

public interface Loadable {

}
