/*
 * Extends the generic paginated response with two timings that are set through a builder. Callers
 * set the times on the builder and then hand it to Paginated.create or call build with a page. The
 * content and total come from the page, and the times come from the builder.
 */
package io.toro.martini.database.mongodb;

import io.toro.common.data.Page;
import io.toro.martini.response.Paginated;

/**
 * The JSON texts of one page of a MongoDB query, with the total and the times in milliseconds.
 */
public final class MongoDbQueryResults extends Paginated<String> {

    private final long responseTime;
    private final long parseTime;

    /**
     * Private, so instances come only from Builder.build.
     */
    private MongoDbQueryResults(Page<String> page, long responseTime, long parseTime) {
        super(page);
        this.responseTime = responseTime;
        this.parseTime = parseTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getParseTime() {
        return parseTime;
    }

    public static final class Builder implements Paginated.Builder<String> {

        /**
         * Both times stay 0 unless their setters are called before build.
         */
        private long responseTime;
        private long parseTime;

        private Builder() {
        }

        public Builder responseTime(long responseTime) {
            this.responseTime = responseTime;
            return this;
        }

        public Builder parseTime(long parseTime) {
            this.parseTime = parseTime;
            return this;
        }

        /**
         * Each result copies the builder's current times, so one builder can build several pages
         * with the same timings.
         */
        @Override
        public MongoDbQueryResults build(Page<String> page) {
            return new MongoDbQueryResults(page, responseTime, parseTime);
        }
    }
}
