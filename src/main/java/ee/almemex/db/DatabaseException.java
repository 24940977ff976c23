/*
 * An unchecked exception that carries only a message string.
 */
package ee.almemex.db;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
