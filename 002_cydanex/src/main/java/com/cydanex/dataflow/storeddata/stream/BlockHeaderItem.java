/*
 * Pairs a block read from a stored stream with the byte offset where that block's header starts.
 */
package com.cydanex.dataflow.storeddata.stream;

public class BlockHeaderItem<T extends Block> {
    private final T block;
    private final long offset;

    public BlockHeaderItem(T block, long offset) {
        this.block = block;
        this.offset = offset;
    }

    public T getBlock() { return block; }

    public long getOffset() { return offset; }
}
