package io.toro.martini.database;

/**
 * Configuration of a database that a data source is created from.
 */
public interface Database {

    /**
     * Offline sources put this name into the message of every DatabaseException they throw.
     */
    String name();

    enum Status {
        RUNNING,
        OFFLINE
    }
}
