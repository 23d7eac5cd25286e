package io.toro.common.data;

import java.util.List;

/**
 * One page of a result, with the total number of items in the whole result.
 */
public interface Page<T> {

    List<T> getContent();

    /**
     * Counts every item of the whole result, not only the items of this page.
     */
    long getTotal();
}
