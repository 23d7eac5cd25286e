/*
 * Wraps another MongoDbDataSource so callers can use its client and connection but cannot close
 * them. Every data source method forwards to the delegate. Only getClient and
 * getDatabaseConnection add a layer: each wraps the delegate's result in a private class whose
 * close throws UnsupportedOperationException, while its other calls pass through. Because
 * getStatus, getConfig and the create and drop calls forward at call time, status and schema
 * changes on the delegate still show through. What stays fixed is that the shared client and
 * connection cannot be shut down through this object.
 */
package io.toro.martini.database;

import com.mongodb.ClientSessionOptions;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.connection.ClusterDescription;

import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.CreateCollectionOptions;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDbDataSource that fixes the state of the delegate at time of creation
 */
public final class FixedStateMongoDbDataSource implements MongoDbDataSource {

    /**
     * The wrapped source is never replaced, and every method reads it at call time instead of
     * caching results.
     */
    private final MongoDbDataSource mongoDbDataSource;

    public FixedStateMongoDbDataSource(MongoDbDataSource mongoDbDataSource) {
        this.mongoDbDataSource = mongoDbDataSource;
    }

    @Override
    public MongoDbDatabase getConfig() {
        return mongoDbDataSource.getConfig();
    }

    @Override
    public MongoClient getClient() {
        // A new wrapper is built on each call, so two calls give two distinct wrapper objects;
        // compare the inner clients, not the wrappers, when identity matters.
        return new ImmutableMongoClient(mongoDbDataSource.getClient());
    }

    @Override
    public MongoDbQueryResults query(String databaseName, String collectionName, Pageable pageable,
                                     QueryConfiguration queryConfiguration) {
        return mongoDbDataSource.query(databaseName, collectionName, pageable,
                                       queryConfiguration);
    }

    @Override
    public void getSampleDocument(String databaseName, String collectionName, int sampleSize,
                                  OutputStream outputStream) throws IOException {
        mongoDbDataSource.getSampleDocument(databaseName, collectionName, sampleSize,
                                            outputStream);
    }

    @Override
    public void dropDatabase(String databaseName) {
        // Destructive calls are not blocked: this drops the database on the delegate's server just
        // as the unwrapped source would.
        mongoDbDataSource.dropDatabase(databaseName);
    }

    @Override
    public void createCollection(String databaseName, String collectionName,
                                 CreateCollectionOptions createOptions) {
        mongoDbDataSource.createCollection(databaseName, collectionName, createOptions);
    }

    @Override
    public void dropCollection(String databaseName, String collectionName) {
        mongoDbDataSource.dropCollection(databaseName, collectionName);
    }

    @Override
    public Database.Status getStatus() {
        return mongoDbDataSource.getStatus();
    }

    @Override
    public Connection getDatabaseConnection() throws DatabaseException {
        // A DatabaseException from the delegate, such as the one an offline source throws,
        // propagates before any wrapper is built.
        return new ImmutableConnection(mongoDbDataSource.getDatabaseConnection());
    }

    @Override
    public Object getJNDIObject() {
        return mongoDbDataSource.getJNDIObject();
    }

    /**
     * Client view whose close is refused. Database handles, sessions, listings and change streams
     * all come straight from the inner client, so closing a session or change stream cursor
     * obtained here still acts on the real client's resources.
     */
    private static final class ImmutableMongoClient implements MongoClient {

        private final MongoClient mongoClient;

        private ImmutableMongoClient(MongoClient mongoClient) {
            this.mongoClient = mongoClient;
        }

        @Override
        public MongoDatabase getDatabase(String databaseName) {
            return mongoClient.getDatabase(databaseName);
        }

        @Override
        public ClientSession startSession() {
            return mongoClient.startSession();
        }

        @Override
        public ClientSession startSession(ClientSessionOptions options) {
            return mongoClient.startSession(options);
        }

        @Override
        public void close() {
            // Closing is refused so the shared client stays open for its owner; a
            // try-with-resources block on this wrapper will therefore throw when the block ends.
            throw new UnsupportedOperationException("Not allowed to close connection");
        }

        @Override
        public MongoIterable<String> listDatabaseNames() {
            return mongoClient.listDatabaseNames();
        }

        @Override
        public MongoIterable<String> listDatabaseNames(ClientSession clientSession) {
            return mongoClient.listDatabaseNames(clientSession);
        }

        @Override
        public ListDatabasesIterable<Document> listDatabases() {
            return mongoClient.listDatabases();
        }

        @Override
        public ListDatabasesIterable<Document> listDatabases(ClientSession clientSession) {
            return mongoClient.listDatabases(clientSession);
        }

        @Override
        public <R> ListDatabasesIterable<R> listDatabases(Class<R> resultClass) {
            return mongoClient.listDatabases(resultClass);
        }

        @Override
        public <R> ListDatabasesIterable<R> listDatabases(ClientSession clientSession,
                                                          Class<R> resultClass) {
            return mongoClient.listDatabases(clientSession, resultClass);
        }

        @Override
        public ChangeStreamIterable<Document> watch() {
            return mongoClient.watch();
        }

        @Override
        public <R> ChangeStreamIterable<R> watch(Class<R> resultClass) {
            return mongoClient.watch(resultClass);
        }

        @Override
        public ChangeStreamIterable<Document> watch(List<? extends Bson> pipeline) {
            return mongoClient.watch(pipeline);
        }

        @Override
        public <R> ChangeStreamIterable<R> watch(List<? extends Bson> pipeline,
                                                 Class<R> resultClass) {
            return mongoClient.watch(pipeline, resultClass);
        }

        @Override
        public ChangeStreamIterable<Document> watch(ClientSession clientSession) {
            return mongoClient.watch(clientSession);
        }

        @Override
        public <R> ChangeStreamIterable<R> watch(ClientSession clientSession, Class<R> resultClass) {
            return mongoClient.watch(clientSession, resultClass);
        }

        @Override
        public ChangeStreamIterable<Document> watch(ClientSession clientSession,
                                                    List<? extends Bson> pipeline) {
            return mongoClient.watch(clientSession, pipeline);
        }

        @Override
        public <R> ChangeStreamIterable<R> watch(ClientSession clientSession,
                                                 List<? extends Bson> pipeline,
                                                 Class<R> resultClass) {
            return mongoClient.watch(clientSession, pipeline, resultClass);
        }

        @Override
        public ClusterDescription getClusterDescription() {
            return mongoClient.getClusterDescription();
        }
    }

    /**
     * Connection view with the same rule: validity checks pass through and close throws.
     */
    private static final class ImmutableConnection implements Connection {

        private final Connection delegate;

        private ImmutableConnection(Connection delegate) {
            this.delegate = delegate;
        }

        public void close() throws DatabaseException {
            // The delegate's state is left untouched, so isValid keeps reporting whatever the
            // delegate reports.
            throw new UnsupportedOperationException("Not allowed to close connection");
        }

        @Override
        public boolean isValid(long timeOut, TimeUnit unit) {
           return delegate.isValid(timeOut, unit);
        }
    }
}
