/*
 * Holds one decoded answer to a stored-data request: its payload plus the reference number of the
 * request it answers. Subclasses supply the type id, body size and body bytes, and the header
 * joins that id with the reference number.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Base results for responses to stored-data requests
 *
 */
public abstract class PutBase<R> implements IRecord {
	private final R data;
	private final int refNum;
	
	protected PutBase(int refnum,R data) {
		this.refNum = refnum;
		this.data = data;
	}
	
	protected PutBase(RecordInfo header,R data) {
		// Keeps only the low reference-number bits of the header id; e.g. id 0x20900005 gives
		// refNum 5.
		this(header.getID() & StoredDataProviderTCP.refNumMask,data);
	}
	
	/** The returned data */
	public R getData() {
		return data;
	}
	
	public int getRefNum() {
		return refNum;
	}
	
	protected abstract int thisId();
	protected abstract int thisSize();
	protected abstract void thisToBuffer(ByteBuffer buffer);
	
	public IRecordHeader getHeader() {
		return new RecordInfo(thisId()|refNum,thisSize());
	}

	public void toBuffer(ByteBuffer buffer) {
		thisToBuffer(buffer);
	}
	
	@Override
	public String toString() {
		return data.toString();
	}
}
