package io.toro.martini.database;

import java.util.concurrent.TimeUnit;

/**
 * A connection handed out by a data source.
 */
public interface Connection {

    void close() throws DatabaseException;

    /**
     * The Mongo tests expect false once closed, or once the server cannot be reached within the
     * timeout.
     */
    boolean isValid(long timeOut, TimeUnit unit);
}
