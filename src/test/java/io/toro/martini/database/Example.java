/*
 * Runs a full round trip against a MongoDB server held in memory on a free local port. A running
 * source is made from a config that sets only the name and the connection string. The program then
 * prints two inserts, a find, an aggregate and a sample document. The finally block closes the
 * source through the factory and then shuts the server down, even when a query throws.
 */
package io.toro.martini.database;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

/**
 * Plays the caller: opens a running source on the in-memory MongoDB stand-in (mongo-java-server),
 * inserts, finds, aggregates, writes a sample document and closes the source.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back from the local address to
        // build the connection string.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        MongoDbDataSourceFactory factory = new MongoDbDataSourceFactory();
        // Null for every credential and settings group, so only the connection string shapes the
        // client.
        MongoDbDatabase config = new MongoDbDatabase("shop", "mongodb://127.0.0.1:" + address.getPort(),
                null, null, null, null, null, null, null, null);
        MongoDbRunningDataSource dataSource = factory.createRunning(config);
        try {
            // Each insert text goes out as its own INSERT query and prints its own result.
            for (String insert : new String[]{"{name: 'pen', price: 2}", "{name: 'book', price: 12, tags: ['paper']}"}) {
                print("INSERT", dataSource.query("shop", "items", new Pageable(0, 10),
                        new QueryConfiguration(QueryConfiguration.Type.INSERT, null, null, insert, null, null, false)));
            }
            // Both prices exceed 1, so the total is 2, while page size 1 prints only the first
            // match with _id projected away.
            print("FIND", dataSource.query("shop", "items", new Pageable(0, 1),
                    new QueryConfiguration(QueryConfiguration.Type.FIND, "{price: {$gt: 1}}", "{_id: 0}", null, null, null, false)));
            // Groups every item into one document whose sum is 2 + 12 = 14.
            print("AGGREGATE", dataSource.query("shop", "items", new Pageable(0, 10),
                    new QueryConfiguration(QueryConfiguration.Type.AGGREGATE, null, null, null, null,
                            "[{$group: {_id: null, sum: {$sum: '$price'}}}]", false)));
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            // Writes one document, merged from up to 10 stored documents, into the stream as text.
            dataSource.getSampleDocument("shop", "items", 10, sample);
            System.out.println("SAMPLE " + sample);
        } finally {
            factory.close(dataSource);
            server.shutdown();
        }
    }

    /**
     * The times are printed in milliseconds after the total and before the JSON texts of the page.
     */
    private static void print(String type, MongoDbQueryResults results) {
        System.out.println(type + " total=" + results.getTotal() + " responseTime=" + results.getResponseTime()
                + "ms parseTime=" + results.getParseTime() + "ms " + results.getContent());
    }
}
