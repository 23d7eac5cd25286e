/*
 * Holds the settings that one MongoDB data source is built from: a connection text, credentials
 * and four optional groups of driver settings, each a nested record. The name component satisfies
 * Database.name, so the record is a Database with no further code. The settings test shows how the
 * groups are turned into driver client settings, and that a null group leaves the driver's own
 * values in place.
 */
package io.toro.martini.database;

import java.util.List;

/**
 * Config of a MongoDB data source. A settings group that is not configured is null; times are in
 * milliseconds.
 */
public record MongoDbDatabase(String name,
                              String connectionString,
                              String username,
                              String password,
                              String authenticationDatabase,
                              AuthenticationMechanism authenticationMechanism,
                              ServerSettings serverSettings,
                              ClusterSettings clusterSettings,
                              ConnectionPoolSettings connectionPoolSettings,
                              SocketSettings socketSettings) implements Database {

    /**
     * Chooses the mechanism of the credential. The settings test expects AUTO to leave the
     * mechanism null and the other constants to give PLAIN, SCRAM-SHA-1 and SCRAM-SHA-256. That
     * test matches them by ordinal, so reordering the constants breaks its table.
     */
    public enum AuthenticationMechanism {
        AUTO,
        PLAIN,
        SCRAM_SHA_1,
        SCRAM_SHA_256
    }

    /**
     * Intervals of server monitoring, for example a heartbeatFrequency of 700 reaching the driver
     * as 700 ms.
     */
    public record ServerSettings(long heartbeatFrequency, long minHeartbeatFrequency) {
    }

    /**
     * hosts are "host:port" texts; the type's constant names are those of the driver's ClusterType.
     */
    public record ClusterSettings(List<String> hosts, Type type, long localThreshold,
                                  long serverSelectionTimeout, int maxWaitQueueSize) {

        /**
         * The settings test expects REPLICA_SET to arrive as the driver's required cluster type of
         * the same name.
         */
        public enum Type {
            STANDALONE,
            REPLICA_SET,
            SHARDED,
            UNKNOWN
        }
    }

    /**
     * Sizes count connections; every other value is a time.
     */
    public record ConnectionPoolSettings(long maintenanceFrequency, long maintenanceInitialDelay,
                                         int minSize, long maxConnectionIdleTime,
                                         long maxConnectionLifeTime, long maxWaitTime,
                                         int maxWaitQueueSize, int maxSize) {
    }

    /**
     * The settings test expects connectTimeout 5000 to reach the driver as 5000 ms.
     */
    public record SocketSettings(long connectTimeout, long readTimeout, long receiveBufferSize,
                                 long sendBufferSize) {
    }
}
