/*
 * Header item holding a latest-data block and its stream offset.
 */
package com.cydanex.dataflow.storeddata.stream;

public class LatestHeaderItem extends BlockHeaderItem<LatestDataBlock> {
    public LatestHeaderItem(LatestDataBlock block, long offset) {
        super(block, offset);
    }
}
