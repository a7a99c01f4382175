package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * A TypeCache that is always built with liveToCache false; liveDataToCache throws
 * UnsupportedOperationException, so nothing may route live bytes into it.
 */
public class OnlineTypeCache
extends TypeCache
{
	public OnlineTypeCache(TypeDescriptor descriptor, ILiveDataProvider liveProvider)
	{
		super(descriptor,liveProvider,false);
	}

	@Override
	public void liveDataToCache(byte[] data)
	{
		throw new UnsupportedOperationException("Not possible.");
	}

	@Override
	public String toString()
	{
		return "Online   " + super.toString();
	}
}
