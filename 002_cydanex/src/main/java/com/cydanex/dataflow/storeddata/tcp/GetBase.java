package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * A stored-data request, and the future of its answer: get() blocks until set() or setError().
 * The body starts with the descriptor in its full form; the header's low bits carry refNum.
 */
public abstract class GetBase<R> implements IRecord {
	protected final TypeDescriptor descriptor;
	private int refNum;
	private R result;
	private boolean completed = false;

	protected GetBase(TypeDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	protected GetBase(RecordInfo header, ByteBuffer buffer) {
		this.refNum = header.getID() & StoredDataProviderTCP.refNumMask;
		this.descriptor = new TypeDescriptor(buffer);
	}

	protected abstract int thisId();
	protected abstract int thisSize();
	protected abstract void thisToBuffer(ByteBuffer buffer);
	/** The result that setError() gives */
	protected abstract R errorResult();
	/** Asks the provider; may block, so it runs on the executor */
	abstract PutBase<R> answer(IStoredDataProvider provider);

	public void setRefNum(int refNum) {
		this.refNum = refNum;
	}

	public int getRefNum() {
		return refNum;
	}

	public RecordInfo getHeader() {
		return new RecordInfo(thisId() | refNum, TypeDescriptor.size + thisSize());
	}

	public void toBuffer(ByteBuffer buffer) {
		descriptor.toBuffer(buffer);
		thisToBuffer(buffer);
	}

	public void set(PutBase<R> put) {
		complete(put.getData());
	}

	public void setError() {
		complete(errorResult());
	}

	private synchronized void complete(R result) {
		this.result = result;
		completed = true;
		notifyAll();
	}

	public synchronized R get() {
		boolean interrupted = false;
		while (!completed) {
			try {
				wait();
			}
			catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + refNum + " " + descriptor;
	}
}
