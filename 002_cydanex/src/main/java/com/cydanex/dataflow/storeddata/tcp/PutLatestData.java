/*
 * Carries the provider's answer to a GetLatestData: one code byte followed by the records, written
 * and read with PutSequenceData's shared helpers. Incoming records are decoded as DataLatestBytes.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/** Answers GetLatestData: the result code and the records */
public class PutLatestData extends PutBase<LatestDataResult> {
	public PutLatestData(int refNum, LatestDataResult data) {
		super(refNum, data);
	}

	public PutLatestData(RecordInfo header, ByteBuffer buffer) {
		super(header, read(buffer));
	}

	private static LatestDataResult read(ByteBuffer buffer) {
		StoredDataResult.Code code = PutSequenceData.readCode(buffer);
		return new LatestDataResult(PutSequenceData.readRecords(buffer, DataLatestBytes::new), code);
	}

	protected int thisId() {
		return StoredDataProviderTCP.idPutLatestData;
	}

	protected int thisSize() {
		// One code byte plus the record list; two records of 10 and 20 bytes give 1 + 4 + 14 + 24
		// = 43.
		return 1 + PutSequenceData.recordsSize(getData().data);
	}

	protected void thisToBuffer(ByteBuffer buffer) {
		PutSequenceData.writeCode(buffer, getData());
		PutSequenceData.writeRecords(buffer, getData().data);
	}
}
