/*
 * Collects the newest data per UUID for one type by merging each block into a map, and finishes
 * once it has counted as many blocks as the summary lists for that type.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestRequest extends Request {
	private final Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
	private int blocksSeen = 0;
	/**
	 * This stays -1 until setInfo, so process cannot report done early. Example: with 5 blocks, a
	 * request that joins after 2 sees 3, and the next pass from the start adds 2 more to reach 5.
	 */
	private int blockCount = -1;
	
	public LatestRequest(TypeDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	boolean process(Block b) {
		final LatestDataBlock block = (LatestDataBlock)b;
		LatestDataResult.updateMap(map, block.getData());
		blocksSeen++;
		return blocksSeen == blockCount;
	}

	@Override
	LatestDataResult errorResult() {
		return new LatestDataResult(null, StoredDataResult.Code.Error);
	}

	@Override
	LatestDataResult finishResult() {
		return new LatestDataResult(map.values(), StoredDataResult.Code.NotComplete);
	}

	@Override
	boolean setInfo(TypeInfo info) {
		blockCount = info.getBlockCount();
		return blocksSeen == blockCount;
	}

    @Override
    public String toString() {
        return "getLatestData " + getDescriptor();
    }
}
