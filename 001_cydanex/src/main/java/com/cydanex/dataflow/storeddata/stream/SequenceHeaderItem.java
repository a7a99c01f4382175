/*
 * Indexes a sequence-data block by its stream offset and orders such entries by the block's first
 * sequence number.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.utils.Comparators;

public class SequenceHeaderItem extends BlockHeaderItem<SequenceDataBlock> implements Comparable<SequenceHeaderItem> {
    public SequenceHeaderItem(SequenceDataBlock block, long offset) {
        super(block, offset);
    }

    @Override
    public int compareTo(SequenceHeaderItem o) {
        return Comparators.compareLongs(getBlock().getFirst(), o.getBlock().getFirst());
    }
}
