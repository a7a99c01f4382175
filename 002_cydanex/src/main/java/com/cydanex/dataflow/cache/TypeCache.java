package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.TimeUtils;

/**
 * The cache of one descriptor: its live subscription and connection state, and when it was last
 * used. Subclasses keep the data.
 */
public abstract class TypeCache
{
	private final TypeDescriptor descriptor;
	private final ILiveDataProvider liveProvider;
	private final boolean liveToCache;
	private boolean subscribed = false;
	private long lastActivity = TimeUtils.getUTCTime();
	/**
	 * True while subscribed and the live provider is connected.
	 */
	protected boolean online = false;

	public TypeCache(TypeDescriptor descriptor, ILiveDataProvider liveProvider, boolean liveToCache)
	{
		this.descriptor = descriptor;
		this.liveProvider = liveProvider;
		this.liveToCache = liveToCache;
	}

	public TypeDescriptor getDataDescriptor()
	{
		return descriptor;
	}

	public abstract void liveDataToCache(byte[] data);

	/**
	 * Subscribes at the live provider, when there is one. Live data goes to liveDataToCache first
	 * when liveToCache is set, then to the listener.
	 */
	public void subscribe(final ILiveDataListener listener)
	{
		synchronized(this)
		{
			subscribed = true;
		}
		if (liveProvider!=null)
			liveProvider.subscribe(descriptor,new ILiveDataListener()
			{
				public void liveData(byte[] data)
				{
					if (liveToCache)
						liveDataToCache(data);
					listener.liveData(data);
				}
			});
	}

	public void unsubscribe()
	{
		synchronized(this)
		{
			subscribed = false;
			online = false;
			markDataActivity();
		}
		if (liveProvider!=null)
			liveProvider.unsubscribe(descriptor);
	}

	public synchronized void liveConnected()
	{
		if (subscribed)
			online = true;
	}

	public synchronized void liveDisconnected()
	{
		online = false;
	}

	protected synchronized void markDataActivity()
	{
		lastActivity = TimeUtils.getUTCTime();
	}

	/**
	 * True when not subscribed and not used since the given time.
	 */
	public synchronized boolean unusedSince(long time)
	{
		return !subscribed && lastActivity<time;
	}

	/**
	 * Drops the cached data. This base keeps none.
	 */
	public void cleanup()
	{
	}

	@Override
	public synchronized String toString()
	{
		return descriptor + (subscribed ? " subscribed" : "") + (online ? " online" : "");
	}
}
