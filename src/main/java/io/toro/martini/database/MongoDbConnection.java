package io.toro.martini.database;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;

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
            // server. It runs apart so that a positive timeout bounds the wait; otherwise the wait
            // lasts as long as the driver's server selection allows. A closed client, a driver
            // error or an elapsed timeout all make the connection invalid.
            Future<Document> ping = CompletableFuture.supplyAsync(
                    () -> mongoClient.getDatabase("config").runCommand(new BasicDBObject("ping", "1")));
            if (timeOut > 0) {
                ping.get(timeOut, unit);
            } else {
                ping.get();
            }
            return true;
        } catch (ExecutionException | TimeoutException ex) {
            return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
