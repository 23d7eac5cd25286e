/*
 * Wraps one MongoClient as a running data source. It runs paginated queries, builds a merged
 * sample document, and creates or drops databases and collections. `query` parses the JSON strings
 * held in a QueryConfiguration and runs the one driver operation chosen by the query type. It
 * renders each result as indented shell-mode JSON and pages those strings with a total count and
 * timings. `getSampleDocument` folds sampled documents into a single document through the
 * recursive `merge`. `toOptions` maps this module's collection options onto the driver's. The
 * client given to the constructor backs every database operation here.
 */
package io.toro.martini.database;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.Facet;
import com.mongodb.client.model.IndexOptionDefaults;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.ValidationAction;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.database.mongodb.Collation;
import io.toro.martini.database.mongodb.CreateCollectionOptions;
import io.toro.martini.database.mongodb.MongoDbQueryResults;
import io.toro.martini.database.mongodb.QueryConfiguration;
import io.toro.martini.database.mongodb.ValidationOptions;
import io.toro.martini.response.Paginated;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonUndefined;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

final class MongoDbRunningDataSource extends RunningDataSource<MongoDbDatabase, MongoDbConnection>
        implements MongoDbDataSource {

    /**
     * The client every operation uses; it is set once in the constructor and only read afterwards.
     */
    private final MongoClient mongoClient;

    MongoDbRunningDataSource(MongoDbDatabase config, MongoClient mongoClient) {
        super(config);
        this.mongoClient = mongoClient;
    }

    @Override
    public MongoDbConnection getDatabaseConnection() {
        // Wraps the shared client in a connection value rather than opening a client of its own.
        return MongoDbConnection.of(mongoClient);
    }

    @Override
    public MongoDbDatabase getConfig() {
        // Delegates to the base class, which keeps the config passed to the constructor.
        return super.getConfig();
    }

    @Override
    public MongoClient getClient() {
        return mongoClient;
    }

    @Override
    public Object getJNDIObject() {
        // The object exposed for JNDI lookup is the raw client itself.
        return getClient();
    }

    /**
     * Returns a page of JSON strings and a total count. Only FIND and AGGREGATE read the pageable;
     * the write operations each return one summary string. A query type matched by no branch
     * returns an empty list with a count of 1. Each JSON string from the configuration must parse,
     * or the parse call throws before the collection is touched.
     */
    @Override
    public MongoDbQueryResults query(String databaseName, String collectionName,
                                     Pageable pageable, QueryConfiguration queryConfig) {
        QueryConfiguration.Type queryType = queryConfig.type();
        MongoClient mongoClient = getClient();
        MongoCollection<BsonDocument> collection = mongoClient
                .getDatabase(databaseName)
                .getCollection(collectionName, BsonDocument.class);

        // Shell mode with indentation prints values such as ObjectIds in shell syntax, one field
        // per line.
        JsonWriterSettings writerSettings = JsonWriterSettings.builder()
                .outputMode(JsonMode.SHELL).
                indent(true).build();
        List<String> resultStringList = new ArrayList<>();
        // Starts at 1 because each write branch yields exactly one summary string, so its page
        // reports a total of one; FIND and AGGREGATE overwrite it.
        long count = 1L;
        MongoDbQueryResults.Builder queryResultBuilder = MongoDbQueryResults.builder();
        if (queryType == QueryConfiguration.Type.FIND) {
            Document filter = Document.parse(queryConfig.filter());
            Document projection = null;
            // A null or empty projection leaves the projection null, so every field of each
            // matching document is returned.
            if (!Strings.isNullOrEmpty(queryConfig.projection())) {
                projection = Document.parse(queryConfig.projection());
            }
            // The count covers every match of the filter, not just this page, and it runs before
            // the stopwatch starts, so responseTime excludes it.
            count = collection.countDocuments(filter);
            Stopwatch stopwatch = Stopwatch.createStarted();
            // The page window comes from the pageable: an offset of 20 with a page size of 10
            // returns matches 21 to 30.
            FindIterable<BsonDocument> results = collection.find(filter).projection(projection)
                    .skip(pageable.getOffset())
                    .limit(pageable.getPageSize());
            if (results != null) {
                List<BsonDocument> documents = new ArrayList<>();
                results.into(documents);
                // responseTime includes draining the cursor. parseTime covers only the JSON
                // conversion, because the stopwatch is reset before it is started again.
                queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                stopwatch.reset().start();
                documents.forEach(doc -> resultStringList.add(doc.toJson(writerSettings)));
                queryResultBuilder.parseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            }

        } else if (queryType == QueryConfiguration.Type.INSERT) {
            // The driver sets an _id on the document when it lacks one, so insertedId reports
            // either the given id or the generated one.
            BsonDocument document = BsonDocument.parse(queryConfig.insert());
            Stopwatch stopwatch = Stopwatch.createStarted();
            collection.insertOne(document);
            queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            resultStringList.add(new BsonDocument()
                    .append("insertedId", document.get("_id"))
                    .toJson(writerSettings));
        } else if (queryType == QueryConfiguration.Type.UPDATE_ONE ||
                queryType == QueryConfiguration.Type.UPDATE_MANY) {
            Document filter = Document.parse(queryConfig.filter());
            BsonDocument document = BsonDocument.parse(queryConfig.update());
            Stopwatch stopwatch = Stopwatch.createStarted();
            // With upsert on, a filter that matches nothing inserts a new document built from the
            // filter and the update.
            UpdateOptions updateOptions = new UpdateOptions().upsert(queryConfig.upsert());
            UpdateResult result;
            if (queryType == QueryConfiguration.Type.UPDATE_ONE) {
                result = collection.updateOne(filter, document, updateOptions);
            } else {
                result = collection.updateMany(filter, document, updateOptions);
            }
            queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            // Counts are wrapped as 64-bit values, and upsertedId is added only when an upsert
            // actually inserted a document.
            BsonDocument resultDoc = new BsonDocument()
                    .append("matchedCount", new BsonInt64(result.getMatchedCount()))
                    .append("modifiedCount", new BsonInt64(result.getModifiedCount()));
            if (result.getUpsertedId() != null) {
                resultDoc.append("upsertedId", result.getUpsertedId());
            }
            resultStringList.add(resultDoc.toJson(writerSettings));
        } else if (queryType == QueryConfiguration.Type.REPLACE_ONE) {
            Document filter = Document.parse(queryConfig.filter());
            // The replacement document is read from the insert field of the configuration, not the
            // update field.
            BsonDocument document = BsonDocument.parse(queryConfig.insert());
            Stopwatch stopwatch = Stopwatch.createStarted();
            UpdateResult result = collection.replaceOne(filter, document, new ReplaceOptions().upsert(queryConfig.upsert()));
            queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            BsonDocument resultDoc = new BsonDocument()
                    .append("matchedCount", new BsonInt64(result.getMatchedCount()))
                    .append("modifiedCount", new BsonInt64(result.getModifiedCount()));
            if (result.getUpsertedId() != null) {
                resultDoc.append("upsertedId", result.getUpsertedId());
            }
            resultStringList.add(resultDoc.toJson(writerSettings));
        } else if (queryType == QueryConfiguration.Type.DELETE_ONE ||
                queryType == QueryConfiguration.Type.DELETE_MANY) {
            Document filter = Document.parse(queryConfig.filter());
            Stopwatch stopwatch = Stopwatch.createStarted();
            DeleteResult result;
            if (queryType == QueryConfiguration.Type.DELETE_ONE) {
                result = collection.deleteOne(filter);
            } else {
                result = collection.deleteMany(filter);
            }
            queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            // Reports how many documents were removed and whether the server acknowledged the
            // write.
            resultStringList.add(new BsonDocument().append("deletedCount", new BsonInt64(result.getDeletedCount()))
                    .append("acknowledged", new BsonBoolean(result.wasAcknowledged()))
                    .toJson(writerSettings));

        } else if (queryType == QueryConfiguration.Type.AGGREGATE) {
            String aggregation = queryConfig.aggregation();
            List<Bson> pipeline = new ArrayList<>();
            // The aggregation text is either a JSON array of stages or one stage document. Array
            // elements that are not documents are dropped, so "[{$match:{a:1}}, 5]" yields a
            // one-stage pipeline.
            if (aggregation.startsWith("[")) {
                pipeline.addAll(
                        BsonArray.parse(aggregation).getValues().stream()
                                .filter(Bson.class::isInstance)
                                .map(Bson.class::cast)
                                .collect(Collectors.toList())
                );
            } else {
                pipeline.add(BsonDocument.parse(aggregation));
            }

            // Total count and the requested page are computed in a single aggregation pass
            Bson facet = Aggregates.facet(
                    new Facet("metadata", Aggregates.count("total")),
                    new Facet("data", Aggregates.skip(pageable.getOffset()), Aggregates.limit(pageable.getPageSize()))
            );

            // The facet goes last, so it runs after every user stage and emits one document
            // holding the "metadata" and "data" arrays.
            pipeline.add(facet);

            Stopwatch stopwatch = Stopwatch.createStarted();
            AggregateIterable<BsonDocument> results = collection.aggregate(pipeline);
            // Reset from the default of 1 so that a pipeline producing no documents reports a
            // total of 0.
            count = 0L;
            for (MongoCursor<BsonDocument> cursor = results.iterator(); cursor.hasNext(); ) {
                BsonDocument document = cursor.next();
                if (document.containsKey("metadata")) {
                    // $count leaves "metadata" empty when no documents reach the facet, so count
                    // stays 0.
                    List<BsonDocument> metadataValue = (List<BsonDocument>) document.get("metadata");
                    for (BsonDocument metadataDocument : metadataValue) {
                        if (metadataDocument.containsKey("total")) {
                            // $count may come back as a 32-bit or a 64-bit integer; any other type
                            // leaves count at 0, and the break stops after the first total found.
                            if (metadataDocument.get("total").isInt32()) {
                                count = metadataDocument.get("total").asInt32().longValue();
                            } else if (metadataDocument.get("total").isInt64()) {
                                count = metadataDocument.get("total").asInt64().longValue();
                            }
                            break;
                        }
                    }


                }
                // The "data" facet already holds only the requested page, so every document in it
                // is rendered.
                if (document.containsKey("data")) {
                    ((List<BsonDocument>) document.get("data")).forEach(doc -> resultStringList.add(doc.toJson(writerSettings)));
                }
            }

            // Only responseTime is recorded here, and it includes draining the cursor; no
            // parseTime is set for aggregations.
            queryResultBuilder.responseTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        }
        // The total count, not the size of the list, gives the page its overall size.
        Page<String> page = new DefaultPage<>(resultStringList, pageable, count);
        return (MongoDbQueryResults) Paginated.create(page, queryResultBuilder);
    }

    /**
     * Writes one document whose fields are the union of sampled documents in the collection, as
     * shell-mode JSON. The stream is written to but neither flushed nor closed here.
     */
    @Override
    public void getSampleDocument(String databaseName,
                                  String collectionName,
                                  int sampleSize,
                                  OutputStream outputStream) throws IOException {
        MongoClient mongoClient = getClient();
        MongoDatabase database = mongoClient.getDatabase(databaseName);
        // buildInfo reports the server version, which decides between the $sample stage and random
        // skips.
        Document buildInfo = database.runCommand(new Document("buildInfo", null));
        String version = buildInfo.getString("version");
        MongoCollection<BsonDocument> collection = database.getCollection(collectionName, BsonDocument.class);
        // Only the major and minor parts are read, so "4.0.3" parses as 4.0.
        Float versionNumber = Floats.tryParse(version.replaceFirst("^(\\d+\\.\\d+).*", "$1"));
        BsonDocument sample = new BsonDocument();
        // The $sample aggregation stage is used only when buildInfo's version is at least 3.2. A
        // version that does not start with two numbers gives null and takes the fallback branch.
        if (versionNumber != null && versionNumber >= 3.2f) {
            collection.aggregate(Collections.singletonList(Aggregates.sample(sampleSize)))
                    .into(new ArrayList<>()).forEach(document -> merge(sample, document));
        } else {
            // When the collection holds no more documents than the sample size, every document is
            // read and merged.
            long size = collection.countDocuments();
            if (size <= sampleSize) {
                collection.find().into(new ArrayList<>()).forEach(document -> merge(sample, document));
            } else {
                // Pick random document positions and read them in ascending order
                int[] winners = new int[sampleSize];
                for (int i = 0; i < winners.length; i++) {
                    // Each position falls in [0, size). With a size of 100 and a sample size of 5,
                    // five integers from 0 to 99 are drawn, and repeats are possible.
                    winners[i] = (int) (Math.random() * size);
                }
                // Sorting makes the reads walk forward through the collection.
                Arrays.sort(winners);
                FindIterable<BsonDocument> findIterable = collection.find();
                for (int winner : winners) {
                    // Each call rebuilds the query, so the skip is the absolute position. A
                    // duplicate position reads the same document again, and merging it a second
                    // time adds nothing new.
                    BsonDocument doc = findIterable.skip(winner).first();
                    merge(sample, doc);
                }
            }
        }
        // Unlike query, this output is not indented.
        JsonWriterSettings jsonWriterSettings = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();
        String output = sample.toJson(jsonWriterSettings);
        // Written as UTF-8, the encoding of JSON, whatever the platform default charset.
        outputStream.write(output.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void dropDatabase(String databaseName) {
        // Drops the whole database with all of its collections.
        getDatabase(databaseName).drop();
    }

    @Override
    public void createCollection(String databaseName,
                                 String collectionName,
                                 CreateCollectionOptions options) {
        MongoDatabase database = getDatabase(databaseName);
        if (options == null) {
            // Null options create the collection with the driver's defaults.
            database.createCollection(collectionName);
        } else {
            database.createCollection(collectionName, toOptions(options));
        }
    }

    @Override
    public void dropCollection(String databaseName,
                               String collectionName) {
        MongoDatabase database = getDatabase(databaseName);
        // Dropping goes through a collection handle, which needs no document class.
        database.getCollection(collectionName).drop();
    }

    private MongoDatabase getDatabase(String databaseName) {
        return mongoClient.getDatabase(databaseName);
    }

    /**
     * Merges source into dest in place, recursing when both values are documents. A missing key is
     * always copied, even when its value is null or an empty array. An existing value is kept when
     * the new one is an empty array, null or undefined, so dest {a:[1]} with source {a:[]} keeps
     * [1], and {a:1} with {a:null} keeps 1. Any other new value replaces it, so a scalar
     * overwrites a nested document.
     */
    private void merge(BsonDocument dest, BsonDocument source) {
        source.forEach((key, value) -> {
            if (dest.containsKey(key)) {
                BsonValue destValue = dest.get(key);
                if (destValue.isDocument() && value.isDocument()) {
                    merge(destValue.asDocument(), value.asDocument());
                } else if (value instanceof BsonArray && !((BsonArray) value).isEmpty()) {
                    dest.put(key, value);
                } else if (!(value instanceof BsonArray) && !(value instanceof BsonUndefined)
                        && !(value instanceof BsonNull)) {
                    dest.put(key, value);
                }
            } else {
                dest.put(key, value);
            }
        });
    }

    /**
     * Copies the capped, maxDocuments and sizeInBytes values as given. JSON-valued options are
     * added only when they are non-empty and must parse.
     */
    com.mongodb.client.model.CreateCollectionOptions toOptions(CreateCollectionOptions options) {
        com.mongodb.client.model.CreateCollectionOptions theOptions = new com.mongodb.client.model.CreateCollectionOptions()
                .capped(options.capped())
                .maxDocuments(options.maxDocuments())
                .sizeInBytes(options.sizeInBytes());
        if (options.indexOptionDefaults() != null && !options.indexOptionDefaults().isEmpty()) {
            // The index option defaults string is parsed as the storageEngine document of the
            // index defaults.
            theOptions.indexOptionDefaults(new IndexOptionDefaults().storageEngine(Document.parse(options.indexOptionDefaults())));
        }
        if (options.storageEngineOptions() != null && !options.storageEngineOptions().isEmpty()) {
            theOptions.storageEngineOptions(Document.parse(options.storageEngineOptions()));
        }
        if (options.validationOptions() != null) {
            ValidationOptions validationOptions = options.validationOptions();
            // The validation options object is attached whenever validation options exist, even
            // without a validator.
            com.mongodb.client.model.ValidationOptions theValidationOptions = new com.mongodb.client.model.ValidationOptions();
            String validator = validationOptions.validator();
            // The action and level are applied only together with a non-empty validator; without
            // one they are ignored.
            if (validator != null && !validator.isEmpty()) {
                theValidationOptions.validator(Document.parse(validationOptions.validator()));
                if (validationOptions.validationAction() != null) {
                    theValidationOptions.validationAction(ValidationAction.fromString(validationOptions.validationAction().getValue()));
                }
                if (validationOptions.validationLevel() != null) {
                    theValidationOptions.validationLevel(ValidationLevel.fromString(validationOptions.validationLevel().getValue()));
                }
            }
            theOptions.validationOptions(theValidationOptions);
        }
        if (options.collation() != null) {
            Collation collation = options.collation();
            com.mongodb.client.model.Collation.Builder theCollation = com.mongodb.client.model.Collation.builder();
            // The locale "simple" skips every other collation setting, so the collation carries
            // only that locale.
            if (!"simple".equals(collation.locale())) {
                theCollation
                        .backwards(collation.backwards())
                        .caseLevel(collation.caseLevel())
                        .locale(collation.locale())
                        .normalization(collation.normalization())
                        .numericOrdering(collation.numericOrdering());
                if (collation.alternate() != null) {
                    theCollation.collationAlternate(CollationAlternate.fromString(collation.alternate().getValue()));
                }
                if (collation.maxVariable() != null) {
                    theCollation.collationMaxVariable(CollationMaxVariable.fromString(collation.maxVariable().getValue()));
                }
                if (collation.caseFirst() != null) {
                    theCollation.collationCaseFirst(CollationCaseFirst.fromString(collation.caseFirst().getValue()));
                }
                if (collation.strength() != null) {
                    theCollation.collationStrength(CollationStrength.fromInt(collation.strength().getIntRepresentation()));
                }
            }
            // A collation is attached only when the locale is non-empty. A null or empty locale
            // drops all the other collation settings as well.
            if (collation.locale() != null && !collation.locale().isEmpty()) {
                theOptions.collation(
                        theCollation.locale(collation.locale()).build()
                );
            }
        }
        return theOptions;
    }
}
