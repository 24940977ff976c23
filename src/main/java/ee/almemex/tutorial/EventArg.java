/*
 * Pairs a name with a value, passed as one extra with tutorial events.
 */
package ee.almemex.tutorial;

public class EventArg {
    public final String key;
    public final Object value;

    public EventArg(String pKey, Object pValue) {
        key = pKey;
        value = pValue;
    }
}
