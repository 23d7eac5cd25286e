/*
 * Tests the MongoDB data sources against an in-memory MongoDB server that is started once on a
 * free local port. One running source, built by a factory given a custom string codec, serves
 * every test. Each test uses its own collection, so their writes do not meet. The helpers seed
 * collections through the raw client, run queries, parse the returned JSON texts back into
 * documents and read samples. A few tests start extra servers, one of them reporting an old
 * version, and close their own sources before asserting.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.Collation;
import io.toro.martini.database.mongodb.CreateCollectionOptions;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;
import io.toro.martini.database.mongodb.QueryConfiguration.Type;
import io.toro.martini.database.mongodb.ValidationOptions;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.codecs.StringCodec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MongoDbDataSourceTest {

    /**
     * Used both as the config name and as the database of every query, so the offline errors read
     * 'shop'.
     */
    private static final String DB = "shop";
    /**
     * Handed to the factory; the first test checks that the client's registry returns this very
     * instance for String.
     */
    private static final StringCodec CODEC = new StringCodec();

    private static MongoServer server;
    private static MongoDbDataSourceFactory factory;
    private static MongoDbDatabase config;
    /**
     * Shared by all tests and closed only in stop, before the server shuts down.
     */
    private static MongoDbRunningDataSource source;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        config = new MongoDbDatabase(DB, "mongodb://127.0.0.1:" + server.getLocalAddress().getPort(),
                null, null, null, null, null, null, null, null);
        factory = new MongoDbDataSourceFactory(CODEC);
        source = factory.createRunning(config);
    }

    @AfterAll
    static void stop() {
        factory.close(source);
        server.shutdown();
    }

    /**
     * Inserts through the driver and not through query, so query results are checked against data
     * the source did not write. Given no documents, it returns just the collection handle.
     */
    private static MongoCollection<BsonDocument> seed(String collection, String... documents) {
        MongoCollection<BsonDocument> result = source.getClient().getDatabase(DB)
                .getCollection(collection, BsonDocument.class);
        for (String document : documents) {
            result.insertOne(BsonDocument.parse(document));
        }
        return result;
    }

    /**
     * Puts the same text into insert, update and aggregation, so the type alone decides which one
     * is read; the projection is null.
     */
    private static MongoDbQueryResults query(String collection, int offset, int size, Type type,
                                             String filter, String text, boolean upsert) {
        return source.query(DB, collection, new Pageable(offset, size), new QueryConfiguration(type,
                filter, null, text, text, text, upsert));
    }

    /**
     * Each content item is one JSON text; parsing turns it into documents that can be compared for
     * equality.
     */
    private static List<BsonDocument> content(MongoDbQueryResults results) {
        return results.getContent().stream().map(BsonDocument::parse).collect(Collectors.toList());
    }

    /**
     * Write results come back as one document, so the total must be 1 before the first item is
     * read.
     */
    private static BsonDocument single(MongoDbQueryResults results) {
        assertEquals(1, results.getTotal());
        return content(results).get(0);
    }

    private static BsonDocument sample(String collection, int sampleSize) throws Exception {
        return sample(source, collection, sampleSize);
    }

    /**
     * Collects the sample in memory and parses it; toString without a charset decodes with the
     * platform default.
     */
    private static BsonDocument sample(MongoDbDataSource from, String collection, int sampleSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        from.getSampleDocument(DB, collection, sampleSize, out);
        return BsonDocument.parse(out.toString());
    }

    @Test
    void opensRunningSourceWithTheClientAndCustomCodecsFirst() {
        // getJNDIObject hands out the same client as getClient, and the registry finds the custom
        // codec before any built-in String codec.
        assertEquals(Database.Status.RUNNING, source.getStatus());
        assertSame(source.getClient(), source.getJNDIObject());
        assertSame(CODEC, source.getClient().getDatabase(DB).getCodecRegistry().get(String.class));
    }

    /**
     * Binds the given server on its own free port, opens a source on it and inserts the documents
     * through the raw client into collection c. The caller must close that source and shut the
     * server down.
     */
    private static MongoDbRunningDataSource startOther(MongoServer other, String... documents) {
        other.bind("127.0.0.1", 0);
        MongoDbRunningDataSource result = factory.createRunning(new MongoDbDatabase(DB, "mongodb://127.0.0.1:"
                + other.getLocalAddress().getPort(), null, null, null, null, null, null, null, null));
        for (String document : documents) {
            result.getClient().getDatabase(DB).getCollection("c").insertOne(Document.parse(document));
        }
        return result;
    }

    @Test
    void connectionIsValidUntilClosedOrTheServerIsDownWithinTheGivenTimeout() {
        Connection connection = source.getDatabaseConnection();
        // The connection is valid while open and invalid after close.
        assertTrue(connection.isValid(1, TimeUnit.SECONDS));
        connection.close();
        assertFalse(connection.isValid(1, TimeUnit.SECONDS));
        MongoServer other = new MongoServer(new MemoryBackend());
        MongoDbRunningDataSource down = startOther(other);
        other.shutdown();
        // Against a server already shut down, isValid with a one-second timeout must return false
        // within five seconds, not hang.
        assertTimeout(Duration.ofSeconds(5), () -> assertFalse(down.getDatabaseConnection().isValid(1, TimeUnit.SECONDS)));
        factory.close(down);
    }

    @Test
    void findReturnsThePageWithProjectionAndTheTotalOfAllMatches() {
        // The filter tag a matches n 1 and n 2; offset 1 skips n 1, so the page holds only n 2,
        // reduced by the projection, while the total stays 2.
        seed("find", "{n: 1, tag: 'a'}", "{n: 2, tag: 'a'}", "{n: 3, tag: 'b'}");
        MongoDbQueryResults results = source.query(DB, "find", new Pageable(1, 5),
                new QueryConfiguration(Type.FIND, "{tag: 'a'}", "{_id: 0, n: 1}", null, null, null, false));
        assertEquals(2, results.getTotal());
        assertEquals(List.of(BsonDocument.parse("{n: 2}")), content(results));
    }

    @Test
    void insertReturnsTheInsertedId() {
        // The result's insertedId finds the stored document through the driver, proving the insert
        // was written.
        BsonDocument result = single(query("insert", 0, 10, Type.INSERT, null, "{name: 'pen'}", false));
        BsonDocument stored = seed("insert").find(new BsonDocument("_id", result.get("insertedId"))).first();
        assertEquals("pen", stored.getString("name").getValue());
    }

    @Test
    void updateReportsMatchedModifiedAndUpsertedId() {
        seed("update", "{n: 1}", "{n: 2}");
        // Counts come back as 64-bit numbers; UPDATE_ONE with the empty filter changes one of the
        // two documents, and UPDATE_MANY changes both.
        assertEquals(BsonDocument.parse("{matchedCount: NumberLong(1), modifiedCount: NumberLong(1)}"), single(query("update", 0, 10,
                Type.UPDATE_ONE, "{}", "{$set: {a: 1}}", false)));
        assertEquals(BsonDocument.parse("{matchedCount: NumberLong(2), modifiedCount: NumberLong(2)}"), single(query("update", 0, 10,
                Type.UPDATE_MANY, "{}", "{$set: {b: 1}}", false)));
        // With upsert and a filter matching nothing, matchedCount is 0 and upsertedId names the
        // new document, which the driver then counts.
        BsonDocument upserted = single(query("update", 0, 10, Type.UPDATE_MANY, "{n: 9}", "{$set: {c: 1}}", true));
        assertEquals(0, upserted.getInt64("matchedCount").getValue());
        assertEquals(1, seed("update").countDocuments(new BsonDocument("_id", upserted.get("upsertedId"))));
    }

    @Test
    void replaceOneReplacesWithTheInsertText() {
        MongoCollection<BsonDocument> collection = seed("replace", "{n: 1, old: true}");
        // The whole document is replaced: the new field appears and the old one is gone.
        single(query("replace", 0, 10, Type.REPLACE_ONE, "{n: 1}", "{n: 1, fresh: true}", false));
        BsonDocument stored = collection.find().first();
        assertTrue(stored.containsKey("fresh"));
        assertFalse(stored.containsKey("old"));
    }

    @Test
    void deleteReportsTheDeletedCount() {
        seed("delete", "{tag: 'a'}", "{tag: 'a'}", "{tag: 'b'}");
        // DELETE_ONE removes one of the two documents tagged a; DELETE_MANY with the empty filter
        // then removes the remaining two.
        assertEquals(1, single(query("delete", 0, 10, Type.DELETE_ONE, "{tag: 'a'}", null, false))
                .getInt64("deletedCount").getValue());
        assertEquals(2, single(query("delete", 0, 10, Type.DELETE_MANY, "{}", null, false))
                .getInt64("deletedCount").getValue());
    }

    @Test
    void aggregateTakesAnArrayOrASingleStageAndPagesWithThePipelineTotal() {
        seed("aggregate", "{n: 1, tag: 'a'}", "{n: 2, tag: 'a'}", "{n: 3, tag: 'b'}");
        // The array holds a bare 7 between two stages, and the pipeline is still expected to run.
        MongoDbQueryResults array = query("aggregate", 1, 5, Type.AGGREGATE, null,
                "[{$match: {tag: 'a'}}, 7, {$project: {_id: 0, n: 1}}]", false);
        // The total counts both matches of the pipeline before paging; offset 1 leaves only n 2.
        assertEquals(2, array.getTotal());
        assertEquals(List.of(BsonDocument.parse("{n: 2}")), content(array));
        // A single stage object, not wrapped in an array, is also run; it matches the one document
        // tagged b.
        MongoDbQueryResults stage = query("aggregate", 0, 5, Type.AGGREGATE, null, "{$match: {tag: 'b'}}", false);
        assertEquals(3, content(stage).get(0).getInt32("n").getValue());
        // A pipeline that matches nothing gives total 0 and empty content.
        MongoDbQueryResults none = query("aggregate", 0, 5, Type.AGGREGATE, null, "{$match: {tag: 'c'}}", false);
        assertEquals(0, none.getTotal());
        assertTrue(none.getContent().isEmpty());
    }

    @Test
    void sampleIsTheUnionOfTheFieldsWhereEmptyArraysNullsAndUndefinedReplaceNothing() throws Exception {
        // Document 1 sets every field; document 2 has an empty array, a null and another nested
        // field. Document 3, added next with undefined values, is appended because they are built
        // in code.
        MongoCollection<BsonDocument> collection = seed("merge",
                "{_id: 1, list: [1], none: 1, nested: {x: 1}}",
                "{_id: 2, list: [], none: null, nested: {y: 2}}");
        collection.insertOne(BsonDocument.parse("{_id: 3}").append("none", new BsonUndefined())
                .append("only", new BsonUndefined()));
        BsonDocument sample = sample("merge", 10);
        // The empty list and the null keep [1] and 1, and nested documents merge to x and y. A
        // field that is only ever undefined still appears.
        assertEquals(BsonDocument.parse("{list: [1]}").get("list"), sample.get("list"));
        assertEquals(1, sample.getInt32("none").getValue());
        assertEquals(BsonDocument.parse("{x: 1, y: 2}"), sample.getDocument("nested"));
        assertTrue(sample.containsKey("only"));
    }

    @Test
    void sampleSmallerThanTheCollectionTakesNineDistinctDocumentsOrThePickedPositionsBefore32() throws Exception {
        String[] documents = new String[10];
        // Each document has its own field f0 to f9, so the number of fields in the sample shows
        // how many distinct documents were read.
        for (int i = 0; i < 10; i++) {
            documents[i] = "{f" + i + ": " + i + "}";
        }
        seed("positions", documents);
        // $sample reads nine distinct documents, so the union holds nine fields besides _id.
        assertEquals(10, sample("positions", 9).size());
        // Reports version 3.0.0 with wire version 3, so the source takes the sampling path the
        // test name calls picked positions.
        MongoServer old = new MongoServer(new MemoryBackend().version(new MongoVersion() {
            public List<Integer> getVersionArray() {
                return List.of(3, 0, 0);
            }

            public int getWireVersion() {
                return 3;
            }
        }));
        MongoDbRunningDataSource oldSource = startOther(old, documents);
        boolean lastSeen = false;
        // Nine picks out of ten miss the last position in 39% of the samples; twenty samples that all
        // miss it happen once in 10^8 runs.
        for (int i = 0; i < 20 && !lastSeen; i++) {
            lastSeen = sample(oldSource, "c", 9).containsKey("f9");
        }
        // Cleanup runs before the assertion, so a failing assertion does not leave the source and
        // the server open.
        factory.close(oldSource);
        old.shutdown();
        assertTrue(lastSeen);
    }

    @Test
    void createsAndDropsCollectionsAndDropsTheDatabase() {
        MongoDatabase database = source.getClient().getDatabase("made");
        // Null options make a plain collection; in the second call, the empty indexOptionDefaults
        // text counts as not set.
        source.createCollection("made", "plain", null);
        source.createCollection("made", "options", new CreateCollectionOptions(false, 0, 0, "", "{}",
                new ValidationOptions("{n: {$gt: 0}}", ValidationOptions.ValidationAction.WARN,
                        ValidationOptions.ValidationLevel.MODERATE),
                new Collation("fr", null, null, null, true, null, null, null, Collation.Strength.SECONDARY)));
        // Sorted, so the check does not depend on the order in which the names are listed.
        assertEquals(List.of("options", "plain"), database.listCollectionNames().into(new ArrayList<>())
                .stream().sorted().collect(Collectors.toList()));
        source.dropCollection("made", "plain");
        assertEquals(List.of("options"), database.listCollectionNames().into(new ArrayList<>()));
        // Dropping the database removes it from the client's list of databases.
        source.dropDatabase("made");
        assertFalse(source.getClient().listDatabaseNames().into(new ArrayList<>()).contains("made"));
    }

    @Test
    void toOptionsMapsOnlyWhatIsSet() {
        // Empty JSON texts and an empty validator leave the driver values null, and the empty
        // validator also drops the action and the level. The 'simple' locale keeps only the locale
        // in the collation and drops every other member.
        com.mongodb.client.model.CreateCollectionOptions unset = source.toOptions(new CreateCollectionOptions(
                false, 0, 0, "", "", new ValidationOptions("", ValidationOptions.ValidationAction.ERROR,
                        ValidationOptions.ValidationLevel.STRICT),
                new Collation("simple", true, true, true, true, Collation.Alternate.SHIFTED, null, null,
                        Collation.Strength.PRIMARY)));
        assertNull(unset.getIndexOptionDefaults().getStorageEngine());
        assertNull(unset.getStorageEngineOptions());
        assertNull(unset.getValidationOptions().getValidator());
        assertNull(unset.getValidationOptions().getValidationAction());
        assertNull(unset.getValidationOptions().getValidationLevel());
        assertEquals(BsonDocument.parse("{locale: 'simple'}"), unset.getCollation().asDocument());

        // Set texts are parsed and enums become their text or number, so IDENTICAL gives strength
        // 5. The null members caseLevel, normalization and numericOrdering stay out of the
        // document.
        com.mongodb.client.model.CreateCollectionOptions set = source.toOptions(new CreateCollectionOptions(
                true, 5, 100, "{wiredTiger: {}}", "{wiredTiger: {}}",
                new ValidationOptions("{n: 1}", ValidationOptions.ValidationAction.WARN,
                        ValidationOptions.ValidationLevel.MODERATE),
                new Collation("fr", true, null, null, null, Collation.Alternate.NON_IGNORABLE,
                        Collation.MaxVariable.SPACE, Collation.CaseFirst.UPPER, Collation.Strength.IDENTICAL)));
        assertEquals(Document.parse("{wiredTiger: {}}"), set.getIndexOptionDefaults().getStorageEngine());
        assertEquals("warn", set.getValidationOptions().getValidationAction().getValue());
        assertEquals("moderate", set.getValidationOptions().getValidationLevel().getValue());
        assertEquals(BsonDocument.parse("{locale: 'fr', caseFirst: 'upper', strength: 5, alternate: 'non-ignorable',"
                + " maxVariable: 'space', backwards: true}"), set.getCollation().asDocument());

        // An empty locale drops the collation altogether, even though backwards is set.
        assertNull(source.toOptions(new CreateCollectionOptions(false, 0, 0, null, null, null,
                new Collation("", true, null, null, null, null, null, null, null))).getCollation());
    }

    @Test
    void offlineSourceGivesItsConfigAndStatusAndRefusesTheRest() {
        // The offline source keeps the very config object it was given.
        MongoDbOfflineDataSource offline = factory.createOffline(config);
        assertSame(config, offline.getConfig());
        assertEquals(Database.Status.OFFLINE, offline.getStatus());
        // Every listed operation must throw DatabaseException naming the source; query is passed a
        // null configuration and is expected to fail before reading it.
        List<Executable> operations = List.of(offline::getClient, offline::getDatabaseConnection,
                offline::getJNDIObject, () -> offline.query(DB, "c", new Pageable(0, 1), null),
                () -> offline.getSampleDocument(DB, "c", 1, new ByteArrayOutputStream()),
                () -> offline.dropDatabase(DB), () -> offline.createCollection(DB, "c", null),
                () -> offline.dropCollection(DB, "c"));
        for (Executable operation : operations) {
            assertEquals("DataSource 'shop' is not running",
                    assertThrows(DatabaseException.class, operation).getMessage());
        }
    }

    @Test
    void fixedStateSourceForwardsButRefusesToClose() {
        // Wraps the running source: the insert reaches the same server, as the count through the
        // shared source shows.
        FixedStateMongoDbDataSource fixed = new FixedStateMongoDbDataSource(source);
        fixed.query(DB, "fixed", new Pageable(0, 1), new QueryConfiguration(Type.INSERT, null, null, "{n: 1}",
                null, null, false));
        assertEquals(1, seed("fixed").countDocuments());
        // Closing the client or the connection it hands out throws, and the connection stays valid
        // afterwards.
        assertThrows(UnsupportedOperationException.class, () -> fixed.getClient().close());
        Connection connection = fixed.getDatabaseConnection();
        assertThrows(UnsupportedOperationException.class, connection::close);
        assertTrue(connection.isValid(1, TimeUnit.SECONDS));
        assertEquals(1, fixed.getClient().getDatabase(DB).getCollection("fixed").countDocuments());
    }

    @Test
    void factoryClosesRunningSourcesOnlyAndRejectsOtherSources() {
        // A second running source on the same config; closing it through the factory invalidates
        // its own connection but not the shared source's.
        MongoDbRunningDataSource other = factory.createRunning(config);
        Connection connection = other.getDatabaseConnection();
        factory.close(other);
        assertFalse(connection.isValid(1, TimeUnit.SECONDS));
        // Closing an offline MongoDB source is accepted, and the shared source stays valid.
        factory.close(factory.createOffline(config));
        assertTrue(source.getDatabaseConnection().isValid(1, TimeUnit.SECONDS));
        // A lambda is a Database with only a name; the factory does not support it and refuses to
        // close an offline source built on it.
        Database notMongo = () -> "other";
        assertFalse(factory.supports(notMongo));
        assertTrue(factory.supports(config));
        assertThrows(IllegalArgumentException.class, () -> factory.close(new OfflineDataSource(notMongo)));
    }
}
