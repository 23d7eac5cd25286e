package io.toro.common.data;

/**
 * Which part of a result to return: the number of items to skip and the most items to return.
 */
public final class Pageable {

    private final int offset;
    private final int pageSize;

    /**
     * Neither value is checked, so a negative offset or page size is kept as given.
     */
    public Pageable(int offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }
}
