/*
 * Wraps a stored data provider and forwards each query to it unchanged. After the call returns, it
 * passes the query arguments and result to a StoredDataProviderStorage, then returns the result to
 * the caller. Identifier and status strings carry a gate prefix in front of the wrapped
 * provider's, so the chain can be read in logs.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.utils.IntIntervals;

/**
 * Informs {@link StoredDataProviderStorage} of retrieved data.
 */
public class StoredDataProviderGate
extends AbstractStoreDataProvider
{
	private final IStoredDataProvider provider;
	private final StoredDataProviderStorage storage;

	public StoredDataProviderGate(IStoredDataProvider provider, StoredDataProviderStorage storage)
	{
		this.provider = provider;
		this.storage = storage;
	}

	public String getIdentifier()
	{
		return "Cache gate to " + provider.getIdentifier();
	}

	public String getRequestStatus(boolean reset)
	{
		return "gate " + provider.getRequestStatus(reset);
	}

	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime)
	{
		SequenceNumberResult result = 
			provider.getSequenceInterval(descriptor,fromTime,toTime);
		// The storage is told after the wrapped provider answers and before the caller sees the
		// result; the result is passed whatever its code, including errors.
		storage.informSequenceInterval(descriptor,fromTime,toTime,result);
		return result;
	}

	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count)
	{
		SequenceDataResult result =
			provider.getSequenceData(
				descriptor,
				intervals,
				max_count);
		// Only the descriptor and the result reach the storage; the requested intervals and
		// max_count are not passed on.
		storage.informSequenceData(descriptor,result);
		return result;
	}

	public LatestDataResult getLatestData(TypeDescriptor descriptor)
	{
		LatestDataResult result = provider.getLatestData(descriptor);
		storage.informLatestData(descriptor,result);
		return result;
	}
}
