package io.toro.martini.database;

/**
 * Creates the offline and running data sources of one kind of database.
 */
public interface DataSourceFactory {

    /**
     * The Mongo tests expect the offline source to return this same config instance.
     */
    DataSource createOffline(Database config);

    DataSource createRunning(Database config);
}
