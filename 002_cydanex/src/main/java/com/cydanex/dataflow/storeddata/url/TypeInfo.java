/*
 * Summary of one type's blocks, built on the first full read of the stream: the number of blocks,
 * the union of sequence ranges, and each sequence block's sequence and time bounds. Requests
 * consult it in setInfo to tell whether the stream can satisfy them.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;
import com.cydanex.utils.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;

public class TypeInfo {
	public static class SeqTimeInfo {
		public final int first, last;
		public final long earliest, latest;

		public SeqTimeInfo(int first, int last, long earliest, long latest) {
			this.first = first;
			this.last = last;
			this.earliest = earliest;
			this.latest = latest;
		}
	}

	private int blockCount = 0;
	private IntIntervals intervals = IntIntervals.empty;
	private final Collection<SeqTimeInfo> seqTimeList = new ArrayList<SeqTimeInfo>();
	
	public void incBlockCount() { blockCount++; }
	public int getBlockCount() { return blockCount; }
	
	public void addInterval(IntIntervals si) {
		intervals = IntIntervals.union(intervals, si);
	}
	public IntIntervals getIntervals() { return intervals; }

	public Collection<SeqTimeInfo> getSeqTimeList() { return seqTimeList; }
	
	public void addBlockInfo(Block block) {
		// Every block counts toward blockCount, which LatestRequest compares with its own count;
		// only sequence blocks add ranges and time bounds.
		blockCount++;
		if (block instanceof SequenceDataBlock) {
			final SequenceDataBlock sdb = (SequenceDataBlock) block;
			final int first = (int) sdb.getFirst();
			final int last = (int) sdb.getLast();
			intervals = IntIntervals.union(intervals, new IntIntervals(first, last));
			seqTimeList.add(new SeqTimeInfo(first, last, sdb.getEarliest(), sdb.getLatest()));
		}
	}
}
