/*
 * Fetches stored items whose sequence numbers fall in the requested intervals, up to limit items.
 * intervals shrinks as blocks supply ranges, resultInterval grows by the same ranges, and limit
 * counts down; setInfo first narrows intervals to what the stream holds. finishResult reports
 * NotComplete only when the limit ran out with ranges still wanted.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;
import com.cydanex.utils.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceRequest extends Request {
    private IntIntervals intervals;
    private final Collection<DataSequenceTimeBytes> resultList =
        new ArrayList<DataSequenceTimeBytes>();
    private IntIntervals resultInterval = IntIntervals.empty;
    private int limit;
    
    public SequenceRequest(TypeDescriptor descriptor,
            IntIntervals intervals, int limit) {
        super(descriptor);
        this.intervals = intervals;
        this.limit = limit;
    }

    @Override
    boolean process(Block b) {
        final SequenceDataBlock block = (SequenceDataBlock)b;
        final IntIntervals blockInt = new IntIntervals((int)block.getFirst(), (int)block.getLast()); 
        IntIntervals overlap = IntIntervals.intersection(intervals, blockInt);
        if (!overlap.isEmpty()) {
        	final List<DataSequenceTimeBytes> blockData = block.getData();
        	// Walk the items one by one when only part of the block is wanted or when taking all
        	// would pass the limit. Example: with ranges 10..30 wanted, limit 5 and a block 0..19,
        	// the overlap is 10..19, items 10 to 14 are kept, the overlap is cut to 10..14, and
        	// 15..30 stays wanted.
        	if (!overlap.equals(blockInt) || limit < blockData.size()) {
        		for (DataSequenceTimeBytes data: blockData) {
        			final int seq = (int)data.getSequence();
        			if (overlap.contains(seq)) {
        				resultList.add(data);
        				if (--limit == 0) {
        					// Limit reached: drop everything after seq from overlap,
        					// so resultInterval and intervals below only account
        					// for the data actually returned.
        					overlap = IntIntervals.subtract(overlap, new IntIntervals(seq + 1, Integer.MAX_VALUE));
        					break;
        				}
        			}
        		}
        	} else {
        		// in this case the overlap is exactly the whole block
        		resultList.addAll(blockData);
        		limit -= blockData.size();
        	}
        	// Recorded and removed only after any trim, so a later pass does not skip wanted items
        	// that were never returned.
        	resultInterval = IntIntervals.union(resultInterval, overlap);
        	intervals = IntIntervals.subtract(intervals, overlap);
        	
            if (intervals.isEmpty() || limit == 0)
                return true;
        }
        
        return false;
    }

    @Override
    boolean setInfo(TypeInfo info) {
        // Ranges the stream does not hold can never be served; dropping them lets the request
        // finish once all held ranges are read.
        intervals = IntIntervals.intersection(intervals, info.getIntervals());
        return intervals.isEmpty();
    }

    @Override
    SequenceDataResult errorResult() {
        return new SequenceDataResult(StoredDataResult.Code.Error);
    }

    @Override
    SequenceDataResult finishResult() {
        return new SequenceDataResult(resultList, resultInterval, limit == 0 && !intervals.isEmpty() ?
        		StoredDataResult.Code.NotComplete : StoredDataResult.Code.Done);
    }

    @Override
    public String toString() {
        return "getSequenceData " + getDescriptor() + " " +
            intervals + " max " + limit;
    }
}
