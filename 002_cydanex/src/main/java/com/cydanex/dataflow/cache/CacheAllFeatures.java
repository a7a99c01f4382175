package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Keeps live and stored data of every type.
 */
public class CacheAllFeatures
implements ICacheFeatures
{
	public boolean liveToCache(TypeDescriptor descriptor)
	{
		return true;
	}

	public boolean storedToCache(TypeDescriptor descriptor)
	{
		return true;
	}
}
