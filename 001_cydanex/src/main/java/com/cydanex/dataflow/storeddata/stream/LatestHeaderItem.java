/*
 * Indexes a latest-data block by its starting offset in the stream.
 */
package com.cydanex.dataflow.storeddata.stream;

public class LatestHeaderItem extends BlockHeaderItem<LatestDataBlock> {
    public LatestHeaderItem(LatestDataBlock block, long offset) {
        super(block, offset);
    }
}
