/*
 * Checks how MongoDbDatabaseToMongoClientSettings turns a MongoDbDatabase into driver client
 * settings. One test covers how the credential is chosen; the other covers which settings groups
 * take effect. A single converter instance is shared, and each case builds a fresh config, passing
 * null for every group it leaves out.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterType;

import io.toro.martini.database.MongoDbDatabase.AuthenticationMechanism;
import io.toro.martini.database.MongoDbDatabase.ClusterSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MongoDbDatabaseToMongoClientSettingsTest {

    /**
     * Shared by both tests; each call to apply takes a fresh config.
     */
    private final MongoDbDatabaseToMongoClientSettings toSettings = new MongoDbDatabaseToMongoClientSettings();

    /**
     * Builds a config with a fixed password and no settings groups, and returns only the
     * credential the converter made.
     */
    private MongoCredential credential(String connectionString, String username, String authenticationDatabase,
                                       AuthenticationMechanism mechanism) {
        return toSettings.apply(new MongoDbDatabase("db", connectionString, username, "secret",
                authenticationDatabase, mechanism, null, null, null, null)).getCredential();
    }

    @Test
    void credentialsComeFromTheUsernameOrTheConnectionString() {
        // With neither a username nor user info in a connection string, no credential is made.
        assertNull(credential(null, null, "auth", AuthenticationMechanism.AUTO));
        // User info in the connection string wins over the username field, so the user name is cs,
        // not u.
        assertEquals("cs", credential("mongodb://cs:pw@h/shop", "u", "auth", AuthenticationMechanism.PLAIN)
                .getUserName());
        // The source is the authentication database when given. An empty one falls back to the
        // database named in the connection string, and with neither the source is admin.
        assertEquals("auth", credential("mongodb://h/shop", "u", "auth", AuthenticationMechanism.AUTO).getSource());
        assertEquals("shop", credential("mongodb://h/shop", "u", "", AuthenticationMechanism.AUTO).getSource());
        assertEquals("admin", credential(null, "u", null, AuthenticationMechanism.AUTO).getSource());
        // Expected mechanism names, indexed by ordinal: AUTO leaves the mechanism null, and the
        // other constants give the driver's hyphenated names.
        List<String> mechanisms = Arrays.asList(null, "PLAIN", "SCRAM-SHA-1", "SCRAM-SHA-256");
        for (AuthenticationMechanism mechanism : AuthenticationMechanism.values()) {
            MongoCredential credential = credential(null, "u", "auth", mechanism);
            assertEquals(mechanisms.get(mechanism.ordinal()), credential.getMechanism());
            assertEquals("u", credential.getUserName());
        }
    }

    @Test
    void settingsGroupsAreAppliedOnlyWhenPresent() {
        // An empty host list falls back to the host of the connection string, and the cluster
        // values still apply.
        MongoClientSettings clusterOnly = toSettings.apply(new MongoDbDatabase("db", "mongodb://h1:1", null, null, null,
                null, null, new ClusterSettings(List.of(), null, 20, 3000, 7), null, null));
        assertEquals(List.of(new ServerAddress("h1", 1)), clusterOnly.getClusterSettings().getHosts());
        assertEquals(3000, clusterOnly.getClusterSettings().getServerSelectionTimeout(TimeUnit.MILLISECONDS));
        // Groups left null keep the values the driver uses by default: 10000 ms heartbeat, a pool
        // of at most 100 and a 10000 ms connect timeout.
        assertEquals(10000, clusterOnly.getServerSettings().getHeartbeatFrequency(TimeUnit.MILLISECONDS));
        assertEquals(100, clusterOnly.getConnectionPoolSettings().getMaxSize());
        assertEquals(10000, clusterOnly.getSocketSettings().getConnectTimeout(TimeUnit.MILLISECONDS));

        // With no connection string, hosts come from the list, h2:2 giving host h2 on port 2.
        // Every group's values reach the driver in milliseconds.
        MongoClientSettings all = toSettings.apply(new MongoDbDatabase("db", null, null, null, null, null,
                new MongoDbDatabase.ServerSettings(700, 60),
                new ClusterSettings(List.of("h2:2", "h3:3"), ClusterSettings.Type.REPLICA_SET, 20, 3000, 7),
                new MongoDbDatabase.ConnectionPoolSettings(1000, 10, 1, 2000, 3000, 4000, 8, 9),
                new MongoDbDatabase.SocketSettings(5000, 6000, 100, 200)));
        assertEquals(List.of(new ServerAddress("h2", 2), new ServerAddress("h3", 3)), all.getClusterSettings().getHosts());
        assertEquals(ClusterType.REPLICA_SET, all.getClusterSettings().getRequiredClusterType());
        assertEquals(700, all.getServerSettings().getHeartbeatFrequency(TimeUnit.MILLISECONDS));
        assertEquals(9, all.getConnectionPoolSettings().getMaxSize());
        assertEquals(5000, all.getSocketSettings().getConnectTimeout(TimeUnit.MILLISECONDS));
    }
}
