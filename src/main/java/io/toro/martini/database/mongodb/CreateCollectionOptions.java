package io.toro.martini.database.mongodb;

/**
 * Options for creating a collection; indexOptionDefaults and storageEngineOptions are JSON texts,
 * and null or empty means not set.
 */
public record CreateCollectionOptions(boolean capped, long maxDocuments, long sizeInBytes,
                                      String indexOptionDefaults, String storageEngineOptions,
                                      ValidationOptions validationOptions, Collation collation) {
}
