/*
 * Extends the generic DataSource contract with MongoDB operations: a raw driver client, paged
 * queries, sampling documents into a stream, and creating or dropping databases and collections.
 * getConfig is narrowed to MongoDbDatabase. The offline, running and fixed-state sources all
 * implement this interface.
 */
package io.toro.martini.database;

import com.mongodb.client.MongoClient;

import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.CreateCollectionOptions;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;

import java.io.IOException;
import java.io.OutputStream;

public interface MongoDbDataSource extends DataSource {

    @Override
    MongoDbDatabase getConfig();

    MongoClient getClient();

    MongoDbQueryResults query(String databaseName, String collectionName, Pageable pageable,
                              QueryConfiguration queryConfiguration);

    void getSampleDocument(String databaseName, String collectionName, int sampleSize,
                           OutputStream outputStream)
                            throws IOException;

    void dropDatabase(String databaseName);

    void createCollection(String databaseName, String collectionName, CreateCollectionOptions createOptions);

    void dropCollection(String databaseName, String collectionName);
}
