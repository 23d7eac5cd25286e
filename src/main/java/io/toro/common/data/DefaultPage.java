package io.toro.common.data;

import java.util.List;

/**
 * The content of one page and the total of the whole result; the pageable that asked for the page
 * is not kept, since nothing reads it back.
 */
public class DefaultPage<T> implements Page<T> {

    private final List<T> content;
    private final long total;

    /**
     * The pageable is taken but never stored. The list is kept as given, not copied, so later
     * changes to it show through getContent.
     */
    public DefaultPage(List<T> content, Pageable pageable, long total) {
        this.content = content;
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public long getTotal() {
        return total;
    }
}
