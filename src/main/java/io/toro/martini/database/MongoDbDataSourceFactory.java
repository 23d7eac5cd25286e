/*
 * Builds MongoDB data sources from a Database config and closes running ones. Offline creation
 * only wraps the config. Running creation turns the config plus any custom codecs into driver
 * settings, opens a client, and hands both to the running source. close accepts any
 * MongoDbDataSource but shuts the client of a running one only.
 */
package io.toro.martini.database;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.bson.codecs.Codec;

final class MongoDbDataSourceFactory implements DataSourceFactory {

    /**
     * This is null when the no-argument constructor is used; the settings converter then keeps the
     * driver's default codec registry.
     */
    private Codec[] codecs;

    MongoDbDataSourceFactory() {

    }

    public MongoDbDataSourceFactory(Codec... codecs) {
        this.codecs = codecs;
    }

    @Override
    public MongoDbOfflineDataSource createOffline(Database config) {
        // The cast throws ClassCastException for any other Database type; supports tells callers
        // which configs are accepted.
        return MongoDbOfflineDataSource.of((MongoDbDatabase)config);
    }

    public Codec[] getCodecs() {
        return codecs;
    }

    public void setCodecs(Codec[] codecs) {
        this.codecs = codecs;
    }

    @Override
    public MongoDbRunningDataSource createRunning(Database config) {

        MongoDbDatabase mongoConfig = (MongoDbDatabase)config;
        MongoClientSettings clientSettings = new MongoDbDatabaseToMongoClientSettings(codecs).apply(
                                                mongoConfig);
        MongoClient mongoClient = MongoClients.create(clientSettings);
        mongoClient.getDatabase(config.name());
        return new MongoDbRunningDataSource(mongoConfig, mongoClient);
    }

    public void close(DataSource dataSource) {

        if (!(dataSource instanceof MongoDbDataSource)) {
            throw new IllegalArgumentException(
                    "Expecting a datasource of type " + MongoDbDataSource.class + ", but got: "
                            + dataSource);
        }

        // Offline sources and wrappers such as FixedStateMongoDbDataSource are not running
        // sources, so closing them here is a silent no-op.
        if (!(dataSource instanceof MongoDbRunningDataSource)) {
            return;
        }

        MongoDbRunningDataSource ds = (MongoDbRunningDataSource) dataSource;
        ds.getClient().close();
    }

    public boolean supports(Database config) {
        return config instanceof MongoDbDatabase;
    }
}
