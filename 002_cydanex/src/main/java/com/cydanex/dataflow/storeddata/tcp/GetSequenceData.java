/*
 * Requests the stored records of a descriptor at the given sequence intervals, capped at max_count
 * records. After the descriptor, the body holds max_count as an int and then the intervals in
 * PutSequenceData's layout. answer passes all three to the provider and wraps the reply under the
 * same refNum.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.utils.IntIntervals;

import java.nio.ByteBuffer;

/** Asks for the data of some sequence numbers, at most max_count records */
public class GetSequenceData extends GetBase<SequenceDataResult> {
	private final IntIntervals intervals;
	private final int max_count;

	public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
		super(descriptor);
		this.intervals = intervals;
		this.max_count = max_count;
	}

	public GetSequenceData(RecordInfo header, ByteBuffer buffer) {
		super(header, buffer);
		// These are read in the order thisToBuffer writes them: max_count first, then the
		// intervals.
		max_count = buffer.getInt();
		intervals = PutSequenceData.readIntervals(buffer);
	}

	protected int thisId() {
		return StoredDataProviderTCP.idGetSequenceData;
	}

	protected int thisSize() {
		// This is the int max_count plus the intervals; two intervals give 4 + (4 + 2 * 8) = 24
		// bytes.
		return 4 + PutSequenceData.intervalsSize(intervals);
	}

	protected void thisToBuffer(ByteBuffer buffer) {
		buffer.putInt(max_count);
		PutSequenceData.writeIntervals(buffer, intervals);
	}

	protected SequenceDataResult errorResult() {
		return new SequenceDataResult(StoredDataResult.Code.Error);
	}

	PutBase<SequenceDataResult> answer(IStoredDataProvider provider) {
		return new PutSequenceData(getRefNum(), provider.getSequenceData(descriptor, intervals, max_count));
	}
}
