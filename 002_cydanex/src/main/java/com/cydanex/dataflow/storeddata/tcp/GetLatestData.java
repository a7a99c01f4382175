/*
 * Requests the newest stored data of one descriptor, so the body after the header is the
 * descriptor alone. On the serving side, answer hands the descriptor to the provider and wraps the
 * reply in a PutLatestData that keeps this request's refNum. On error, the waiting get() receives
 * a result with null data and code Error.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/** Asks for the latest data of a descriptor */
public class GetLatestData extends GetBase<LatestDataResult> {
	public GetLatestData(TypeDescriptor descriptor) {
		super(descriptor);
	}

	public GetLatestData(RecordInfo header, ByteBuffer buffer) {
		super(header, buffer);
	}

	protected int thisId() {
		return StoredDataProviderTCP.idGetLatestData;
	}

	/**
	 * Nothing follows the descriptor, so this part adds no bytes to the body size.
	 */
	protected int thisSize() {
		return 0;
	}

	protected void thisToBuffer(ByteBuffer buffer) {
	}

	protected LatestDataResult errorResult() {
		return new LatestDataResult(null, StoredDataResult.Code.Error);
	}

	PutBase<LatestDataResult> answer(IStoredDataProvider provider) {
		return new PutLatestData(getRefNum(), provider.getLatestData(descriptor));
	}
}
