package io.toro.martini.database;

/**
 * Thrown when a data source cannot do what was asked of it.
 */
public class DatabaseException extends RuntimeException {

    /**
     * Unchecked, so a throws clause that names it is documentation only.
     */
    public DatabaseException(String message) {
        super(message);
    }
}
