package io.toro.martini.database;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection view over a MongoClient; close() only marks this object inactive and never closes the
 * client itself.
 */
final class MongoDbConnection implements Connection {

    private final MongoClient mongoClient;
    private final AtomicBoolean isActive;

    private MongoDbConnection(MongoClient mongoClient) {
        this.mongoClient = Objects.requireNonNull(mongoClient, "null mongoClient");
        // Starts active; once close() clears it, isValid returns false without contacting the
        // server.
        isActive = new AtomicBoolean(true);
    }

    static MongoDbConnection of(MongoClient mongoClient) {
        return new MongoDbConnection(mongoClient);
    }

    public void close() {
        isActive.set(false);
    }

    @Override
    public boolean isValid(long timeOut, TimeUnit unit) {

        // Succeeds only when the flag is currently true, so it acts as a read of the active flag.
        if (isActive.compareAndSet(true, true) == false) { // not active
            return false;
        }

        try {
            // A ping against the "config" database checks that the client can still reach the
            // server; the timeout arguments are not used.
            mongoClient.getDatabase("config").runCommand(new BasicDBObject("ping", "1"));
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }
}
