/*
 * Keeps the newest latest-value record per UUID identifier for one type, filled from live bytes
 * and from stored LatestDataResult results. Live data always replaces the entry for its
 * identifier. Stored data replaces it only when its timestamp is strictly newer.
 * getCachedLatestData reports Done only after a stored result has been merged while online;
 * disconnect and cleanup reset that state.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestTypeCache
extends TypeCache
{
	/**
	 * When false, insert only marks activity and discards stored results.
	 */
	private final boolean storedToCache;
	private final Map<UUID,DataLatestBytes> map = new HashMap<UUID,DataLatestBytes>();
	/**
	 * Set when a stored result is merged while online, which lets cached reads report Done. It is
	 * cleared on disconnect and cleanup.
	 */
	private boolean hasTrue = false;

	public LatestTypeCache(
		TypeDescriptor descriptor,
		ILiveDataProvider liveProvider,
		boolean liveToCache,
		boolean storedToCache)
	{
		super(descriptor,liveProvider,liveToCache);
		this.storedToCache = storedToCache;
	}

	@Override
	public synchronized void liveDisconnected()
	{
		super.liveDisconnected();
		hasTrue = false;
	}

	@Override
	public void liveDataToCache(byte[] bytes)
	{
		// The bytes are decoded outside the lock; only the map update is synchronized.
		DataLatestBytes data = new DataLatestBytes(ByteBuffer.wrap(bytes),bytes.length);
		synchronized(this)
		{
			map.put(data.getIdentifier(),data);
		}
	}

	/**
	 * Error results are skipped. For example, with a cached timestamp of 100, a stored record at
	 * 100 leaves the cached entry, while one at 101 replaces it.
	 */
	protected void insert(LatestDataResult data)
	{
		markDataActivity();
		if (storedToCache && !data.error())
		{
			synchronized(this)
			{
				for (DataLatestBytes d : data.data)
				{
					UUID id = d.getIdentifier();
					DataLatestBytes cur = map.get(id);
					if (cur==null || d.getTimestamp()>cur.getTimestamp())
						map.put(id,d);
				}
				// online comes from TypeCache; a result merged while offline leaves hasTrue
				// unchanged.
				if (online)
					hasTrue = true;
			}
		}
	}

	public synchronized LatestDataResult getCachedLatestData()
	{
		markDataActivity();
		return new LatestDataResult(map.values(), hasTrue ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
	}

	@Override
	public synchronized void cleanup()
	{
		map.clear();
		hasTrue = false;
	}

	@Override
	public synchronized String toString()
	{
		// Shows "true" when reads report Done, "some" when entries exist but are not complete, and
		// "none" when the map is empty.
		return "Latest   " + super.toString()
			+ " data:"
				+ (hasTrue ? "true" : (!map.isEmpty()?"some":"none"));
	}

}
