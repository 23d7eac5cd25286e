/*
 * Converts a MongoDbDatabase config into driver MongoClientSettings. Order matters: the connection
 * string is applied first, then the credential and each optional settings group. As a result, any
 * group present in the config overrides the same values parsed from the connection string. Groups
 * whose config object is null are skipped and keep the driver defaults or the connection string
 * values.
 */
package io.toro.martini.database;

import com.google.common.base.Strings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MongoDbDatabaseToMongoClientSettings implements Function<MongoDbDatabase,
                                        MongoClientSettings> {

    private static final Logger logger = LoggerFactory.getLogger(MongoDatabase.class);

    /**
     * Null or empty means no custom codec registry is set.
     */
    private Codec[] codecs = null;

    MongoDbDatabaseToMongoClientSettings() {

    }

    MongoDbDatabaseToMongoClientSettings(Codec... codecs) {
        this.codecs = codecs;
    }

    @Override
    public MongoClientSettings apply(MongoDbDatabase config) {

        MongoClientSettings.Builder builder = MongoClientSettings.builder().applicationName(
                "Martini Runtime");

        if (codecs != null && codecs.length > 0) {
            // Registries are searched in order, so a custom codec for a class takes precedence
            // over the driver's default codec for that class.
            builder.codecRegistry(
                    CodecRegistries.fromRegistries(
                            CodecRegistries.fromCodecs(codecs),
                            MongoClient.getDefaultCodecRegistry()
                    ));
        }

        ConnectionString connectionString = null;
        // A null or empty connection string is skipped and leaves connectionString null, which
        // credentialsFrom then treats as absent.
        if (!Strings.isNullOrEmpty(config.connectionString())) {
            connectionString = new ConnectionString(config.connectionString());
            builder.applyConnectionString(connectionString);
        }

        MongoCredential credentials = this.credentialsFrom(config, connectionString);
        // A null result leaves whatever credential applyConnectionString already set, so a
        // connection string with embedded credentials still authenticates even when the config has
        // no username.
        if (credentials != null) {
            builder.credential(credentials);
        }

        final MongoDbDatabase.ServerSettings serverSettings = config.serverSettings();
        if (serverSettings != null) {
            // Every duration in the config groups is read as milliseconds.
            builder = builder.applyToServerSettings(b -> {
                b.heartbeatFrequency(serverSettings.heartbeatFrequency(), TimeUnit.MILLISECONDS)
                        .minHeartbeatFrequency(serverSettings.minHeartbeatFrequency(),
                                TimeUnit.MILLISECONDS);
            });
        }

        final MongoDbDatabase.ClusterSettings clusterSettings = config.clusterSettings();
        if (clusterSettings != null) {
            builder = builder.applyToClusterSettings(b -> {

                // With no hosts the required cluster type is not applied either, so the type only
                // matters alongside an explicit host list. Its enum name must match a driver
                // ClusterType constant, or valueOf throws IllegalArgumentException.
                if (!clusterSettings.hosts().isEmpty()) {
                    List<ServerAddress> serverAddresses = clusterSettings.hosts().stream()
                                                        .map(ServerAddress::new)
                            .collect(Collectors.toList());
                    b.hosts(serverAddresses);
                    b.requiredClusterType(ClusterType.valueOf(clusterSettings.type().name()));
                }

                // These three values apply even when the host list is empty.
                b.localThreshold(clusterSettings.localThreshold(), TimeUnit.MILLISECONDS)
                    .serverSelectionTimeout(clusterSettings.serverSelectionTimeout(),
                            TimeUnit.MILLISECONDS)
                    .maxWaitQueueSize(clusterSettings.maxWaitQueueSize());
            });
        }

        final MongoDbDatabase.ConnectionPoolSettings cpSettings = config.connectionPoolSettings();
        if (cpSettings != null) {
            builder = builder.applyToConnectionPoolSettings(b -> {
                b.maintenanceFrequency(cpSettings.maintenanceFrequency(), TimeUnit.MILLISECONDS)
                        .maintenanceInitialDelay(cpSettings.maintenanceInitialDelay(), TimeUnit.MILLISECONDS)
                        .minSize(cpSettings.minSize())
                        .maxConnectionIdleTime(cpSettings.maxConnectionIdleTime(),
                                TimeUnit.MILLISECONDS)
                        .maxConnectionLifeTime(cpSettings.maxConnectionLifeTime(),
                                TimeUnit.MILLISECONDS)
                        .maxWaitTime(cpSettings.maxWaitTime(), TimeUnit.MILLISECONDS)
                        .maxWaitQueueSize(cpSettings.maxWaitQueueSize())
                        .maxSize(cpSettings.maxSize());
            });
        }

        final MongoDbDatabase.SocketSettings socketSettings = config.socketSettings();
        if (socketSettings != null) {
            builder = builder.applyToSocketSettings(b -> {
                // toIntExact throws ArithmeticException for values beyond int range. For example,
                // a connectTimeout of 3000000000 ms exceeds 2147483647 and fails the whole apply
                // call.
                b.connectTimeout(Math.toIntExact(socketSettings.connectTimeout()),
                                 TimeUnit.MILLISECONDS)
                        .readTimeout(Math.toIntExact(socketSettings.readTimeout()),
                                TimeUnit.MILLISECONDS)
                        .receiveBufferSize(Math.toIntExact(socketSettings.receiveBufferSize()))
                        .sendBufferSize(Math.toIntExact(socketSettings.sendBufferSize()));
            });
        }

        return builder.build();
    }

    /**
     * Credentials are resolved in order. With no username the result is null. Otherwise a
     * credential in the connection string wins outright. Failing that, one is built from the
     * config's username, password and mechanism. The password must be non-null whenever a username
     * is set.
     */
    MongoCredential credentialsFrom(MongoDbDatabase config, ConnectionString connectionString) {

        String username = config.username();
        String password = config.password();

        if (Strings.isNullOrEmpty(username)) {
            return null;
        }

        if (connectionString != null && connectionString.getCredential() != null) {
            logger.debug("Using credentials provided in the connection string");
            return connectionString.getCredential();
        }

        // The authentication source falls back from the config's value to the connection string's
        // database, then to admin. For example, with no configured source and a connection string
        // ending in /sales, the source is sales.
        String authSource = config.authenticationDatabase();
        if (Strings.isNullOrEmpty(authSource)) {
            authSource = "admin"; // default source is admin db
            if (connectionString != null) {
                String dbName = connectionString.getDatabase();
                if (!Strings.isNullOrEmpty(dbName)) {
                    authSource = dbName;
                }
            }
        }

        MongoDbDatabase.AuthenticationMechanism mechanism = config.authenticationMechanism();
        logger.debug("Will authenticate '{}' using '{}' with authentication source '{}'",
                config.name(),
                mechanism,
                authSource);
        // A null mechanism makes the switch throw NullPointerException. AUTO leaves the choice of
        // mechanism to the driver's negotiation with the server.
        switch(mechanism) {
            case AUTO:
                return MongoCredential.createCredential(username, authSource, password.toCharArray());
            case PLAIN:
                return MongoCredential.createPlainCredential(username, authSource,
                                                             password.toCharArray());
            case SCRAM_SHA_1:
                return MongoCredential.createScramSha1Credential(username, authSource,
                                                                 password.toCharArray());
            case SCRAM_SHA_256:
                return MongoCredential.createScramSha256Credential(username, authSource,
                                                                   password.toCharArray());
            // This branch is reached only by enum constants beyond the four handled above.
            default:
                throw new UnsupportedOperationException(
                        "Unexpected authentication mechanism '" + mechanism + "' for config '"
                                + config.name() + "'");
        }
    }
}
