/*
 * Header item for a sequence-data block and its offset, ordered by the block's first value.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.utils.Comparators;

public class SequenceHeaderItem extends BlockHeaderItem<SequenceDataBlock> implements Comparable<SequenceHeaderItem> {
    public SequenceHeaderItem(SequenceDataBlock block, long offset) {
        super(block, offset);
    }

    /**
     * Compares both blocks' getFirst values through Comparators.compareLongs.
     */
    @Override
    public int compareTo(SequenceHeaderItem that) {
        return Comparators.compareLongs(this.getBlock().getFirst(), that.getBlock().getFirst());
    }
}
