package io.toro.martini.database;

/**
 * A data source created from a Database config, either running or offline.
 */
public interface DataSource {

    Database getConfig();

    Database.Status getStatus();

    Connection getDatabaseConnection() throws DatabaseException;

    /**
     * Offline sources throw DatabaseException here, as they do in getDatabaseConnection.
     */
    Object getJNDIObject();
}
