/*
 * Requests, for one descriptor, the sequence numbers stored between two times. After the
 * descriptor, the body holds fromTime and toTime as longs. answer passes them to the provider's
 * getSequenceInterval and wraps the reply in a PutSequenceNumber with the same refNum; errors give
 * the shared SequenceNumberResult.error.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/** Asks for the sequence numbers between two times */
public class GetSequenceNumber extends GetBase<SequenceNumberResult> {
	private final long fromTime;
	private final long toTime;

	public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime) {
		super(descriptor);
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	public GetSequenceNumber(RecordInfo header, ByteBuffer buffer) {
		super(header, buffer);
		fromTime = buffer.getLong();
		toTime = buffer.getLong();
	}

	protected int thisId() {
		return StoredDataProviderTCP.idGetSequenceNumber;
	}

	protected int thisSize() {
		// Two longs of 8 bytes each, fromTime then toTime, in the order the header constructor
		// reads them.
		return 16;
	}

	protected void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(fromTime);
		buffer.putLong(toTime);
	}

	protected SequenceNumberResult errorResult() {
		return SequenceNumberResult.error;
	}

	PutBase<SequenceNumberResult> answer(IStoredDataProvider provider) {
		return new PutSequenceNumber(getRefNum(), provider.getSequenceInterval(descriptor, fromTime, toTime));
	}
}
