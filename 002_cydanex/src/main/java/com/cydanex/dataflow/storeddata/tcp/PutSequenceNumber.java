/*
 * Carries the provider's answer to a GetSequenceNumber in a fixed-size body: one code byte, then
 * the first and the last sequence number, each followed by its time.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Answers GetSequenceNumber: the result code, then fromSeq, fromTime, toSeq and toTime as
 * SequenceNumberResult.make takes them.
 */
public class PutSequenceNumber extends PutBase<SequenceNumberResult> {
	public PutSequenceNumber(int refNum, SequenceNumberResult data) {
		super(refNum, data);
	}

	public PutSequenceNumber(RecordInfo header, ByteBuffer buffer) {
		// Java evaluates arguments left to right, so the fields are read in the order thisToBuffer
		// writes them.
		super(header, SequenceNumberResult.make(PutSequenceData.readCode(buffer),
			buffer.getInt(), buffer.getLong(), buffer.getInt(), buffer.getLong()));
	}

	protected int thisId() {
		return StoredDataProviderTCP.idPutSequenceNumber;
	}

	protected int thisSize() {
		// One code byte plus two ints and two longs: 4 + 8 + 4 + 8 = 24.
		return 1 + 24;
	}

	protected void thisToBuffer(ByteBuffer buffer) {
		SequenceNumberResult data = getData();
		PutSequenceData.writeCode(buffer, data);
		buffer.putInt(data.fromSeq);
		buffer.putLong(data.timeInterval.getFirst());
		buffer.putInt(data.toSeq);
		buffer.putLong(data.timeInterval.getLast());
	}
}
