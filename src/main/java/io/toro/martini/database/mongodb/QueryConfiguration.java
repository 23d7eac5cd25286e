package io.toro.martini.database.mongodb;

/**
 * One MongoDB query; filter, projection, insert, update and aggregation are JSON texts, and the
 * type says which of them are read.
 */
public record QueryConfiguration(Type type, String filter, String projection, String insert,
                                 String update, String aggregation, boolean upsert) {

    /**
     * REPLACE_ONE takes its new document from insert. AGGREGATE accepts either an array or a
     * single stage.
     */
    public enum Type {
        FIND,
        INSERT,
        UPDATE_ONE,
        UPDATE_MANY,
        REPLACE_ONE,
        DELETE_ONE,
        DELETE_MANY,
        AGGREGATE
    }
}
