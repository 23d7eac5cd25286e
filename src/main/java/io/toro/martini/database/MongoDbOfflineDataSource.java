/*
 * Stands in for a MongoDB source whose database is not started. It keeps only the config, and
 * every operation that needs a live client throws DatabaseException naming the source as not
 * running. The overriding methods declare no checked exception for it, so DatabaseException is
 * unchecked and reaches callers without a throws clause.
 */
package io.toro.martini.database;

import com.mongodb.client.MongoClient;

import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.CreateCollectionOptions;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;

import java.io.OutputStream;

final class MongoDbOfflineDataSource extends OfflineDataSource implements MongoDbDataSource {

    private MongoDbOfflineDataSource(MongoDbDatabase config) {
        super(config);
    }

    /**
     * The constructor is private, so this is the only way to build one; the factory's
     * createOffline calls it.
     */
    static MongoDbOfflineDataSource of(MongoDbDatabase config) {
        return new MongoDbOfflineDataSource(config);
    }

    @Override
    public MongoDbConnection getDatabaseConnection() {
        // The return type is narrowed to MongoDbConnection, yet no connection is ever returned. A
        // FixedStateMongoDbDataSource wrapping this source gets the same exception before it
        // builds any wrapper.
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public MongoDbDatabase getConfig() {
        // The cast holds because the constructor accepts only a MongoDbDatabase.
        return (MongoDbDatabase)super.getConfig();
    }

    @Override
    public MongoClient getClient() {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public MongoDbQueryResults query(String databaseName, String collectionName,
                                     Pageable pageable,
                                     QueryConfiguration queryConfiguration) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public void getSampleDocument(String databaseName, String collectionName, int sampleSize,
                                  OutputStream outputStream) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public void dropDatabase(String databaseName) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public void createCollection(String databaseName, String collectionName,
                                    CreateCollectionOptions options) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public void dropCollection(String databaseName, String collectionName) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }
}
