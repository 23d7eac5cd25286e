package io.toro.martini.response;

import io.toro.common.data.Page;

import java.util.List;

/**
 * A response holding one page of a result and the total; the builder decides which kind of
 * response is made.
 */
public class Paginated<T> {

    private final List<T> content;
    private final long total;

    /**
     * The content and total are read once. The list itself is stored as given, not copied.
     */
    protected Paginated(Page<T> page) {
        this.content = page.getContent();
        this.total = page.getTotal();
    }

    /**
     * The builder decides the subclass, so a MongoDbQueryResults builder yields a
     * MongoDbQueryResults.
     */
    public static <T> Paginated<T> create(Page<T> page, Builder<T> builder) {
        return builder.build(page);
    }

    public List<T> getContent() {
        return content;
    }

    public long getTotal() {
        return total;
    }

    public interface Builder<T> {

        Paginated<T> build(Page<T> page);
    }
}
