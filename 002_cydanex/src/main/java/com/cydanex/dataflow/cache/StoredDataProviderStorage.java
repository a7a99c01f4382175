/*
 * Answers stored-data queries from per-descriptor caches and takes in answers and live data to
 * fill them. Every query and inform method goes through getCache, which creates the cache on first
 * use, so even a query for an unknown descriptor adds an entry. The caches map and the
 * liveConnected flag are guarded by this object's lock. liveConnected and liveDisconnected work on
 * a copy taken by allCaches, so those cache calls run outside that lock. A timer started in the
 * constructor rearms itself after each run.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;
import com.cydanex.utils.seqtimedatatable.btreememdisk.NodeManager;
import com.cydanex.utils.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one TypeCache per descriptor, made on first use: a SequenceTypeCache over a disk-backed
 * table for sequence-time types, a LatestTypeCache for latest types and an OnlineTypeCache for the
 * rest. All tables share one NodeManager. A cache that is not subscribed and unused for ten
 * minutes is cleaned up and dropped.
 */
public class StoredDataProviderStorage
extends AbstractStoreDataProvider
{
	/**
	 * Cleanup runs every 60 s; maxUnusedMillis is 600,000 ms, the idle time after which an
	 * unsubscribed cache is dropped.
	 */
	private static final Duration cleanupInterval = new Duration(60,Duration.Unit.SECONDS);
	private static final long maxUnusedMillis = 10 * 60 * 1000L;

	private final IOService service;
	private final ILiveDataProvider liveProvider;
	private final ICacheFeatures features;
	private final NodeManager nodeManager;
	private final Map<TypeDescriptor,TypeCache> caches = new HashMap<TypeDescriptor,TypeCache>();
	/**
	 * Last connection state reported to this storage; liveSubscribe reads it so that a cache
	 * created after the connection came up still goes online.
	 */
	private boolean liveConnected = false;

	/**
	 * Rearms only when the wait ended OK; any error ends the cleanup cycle for good, since no new
	 * wait is scheduled.
	 */
	private final IHandleTimeout handleCleanup = new IHandleTimeout()
	{
		public void handle_timeout(IOError error)
		{
			if (error.isOK())
			{
				// Cutoff is now minus ten minutes: at now = 1,000,000 ms the cutoff is 400,000, so
				// an unsubscribed cache last active at 399,999 is dropped.
				cleanupUnused(TimeUtils.getUTCTime() - maxUnusedMillis);
				Asio.waitFromNowOnce(service,cleanupInterval,handleCleanup);
			}
		}
	};

	public StoredDataProviderStorage(
		IOService service,
		ILiveDataProvider ldp,
		ICacheFeatures features,
		File cachePath,
		int cacheMaxMemNodes,
		int cacheMaxNodeSize)
	{
		this.service = service;
		this.liveProvider = ldp;
		this.features = features;
		this.nodeManager = new NodeManager(cachePath,cacheMaxMemNodes,cacheMaxNodeSize);
		// The first cleanup runs one interval after construction, and only while the service runs
		// its handlers.
		Asio.waitFromNowOnce(service,cleanupInterval,handleCleanup);
	}

	/**
	 * Synchronized, so two threads asking for the same new descriptor get one cache. The features
	 * are asked only at creation, so a later change in them reaches a descriptor only after its
	 * cache is dropped and made again.
	 */
	private synchronized TypeCache getCache(TypeDescriptor descriptor)
	{
		TypeCache cache = caches.get(descriptor);
		if (cache==null)
		{
			int type = descriptor.getType();
			boolean live = features.liveToCache(descriptor);
			boolean stored = features.storedToCache(descriptor);
			// The kind comes from the top four bits of the type, e.g. 0x2044521e gives a sequence
			// cache; the online cache takes no live or stored flags.
			if (DataTypes.isSequenceTimeType(type))
				cache = new SequenceTypeCache(descriptor,liveProvider,new SeqTimeDataTableBTreeMemDisk(nodeManager),live,stored);
			else if (DataTypes.isLatestType(type))
				cache = new LatestTypeCache(descriptor,liveProvider,live,stored);
			else
				cache = new OnlineTypeCache(descriptor,liveProvider);
			caches.put(descriptor,cache);
		}
		return cache;
	}

	/**
	 * Removing through the iterator lets entries go while the map is walked; each cache is cleaned
	 * before it leaves the map.
	 */
	private synchronized void cleanupUnused(long time)
	{
		for (Iterator<TypeCache> it = caches.values().iterator(); it.hasNext(); )
		{
			TypeCache cache = it.next();
			if (cache.unusedSince(time))
			{
				cache.cleanup();
				it.remove();
			}
		}
	}

	private synchronized ArrayList<TypeCache> allCaches()
	{
		return new ArrayList<TypeCache>(caches.values());
	}

	public void liveSubscribe(TypeDescriptor descriptor, ILiveDataListener listener)
	{
		TypeCache cache = getCache(descriptor);
		// Subscribe must come before liveConnected, because a cache only goes online when it is
		// already subscribed.
		cache.subscribe(listener);
		synchronized(this)
		{
			if (liveConnected)
				cache.liveConnected();
		}
	}

	public void liveUnsubscribe(TypeDescriptor descriptor)
	{
		// Creates the cache if it did not exist, then unsubscribes it at the live provider.
		getCache(descriptor).unsubscribe();
	}

	public void liveConnected()
	{
		synchronized(this)
		{
			// The flag is set before the broadcast, so a liveSubscribe running meanwhile either
			// sees it or its cache is in the copied list.
			liveConnected = true;
		}
		for (TypeCache cache : allCaches())
			cache.liveConnected();
	}

	public void liveDisconnected()
	{
		synchronized(this)
		{
			liveConnected = false;
		}
		for (TypeCache cache : allCaches())
			cache.liveDisconnected();
	}

	public String getIdentifier()
	{
		return "Cache storage";
	}

	public String getRequestStatus(boolean reset)
	{
		return "storage " + allCaches().size() + " types";
	}

	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime)
	{
		TypeCache cache = getCache(descriptor);
		// Types other than sequence-time answer unknown, a NotComplete result, so the caller asks
		// another source.
		return cache instanceof SequenceTypeCache
			? ((SequenceTypeCache)cache).getSequenceInterval(fromTime,toTime)
			: SequenceNumberResult.unknown;
	}

	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count)
	{
		TypeCache cache = getCache(descriptor);
		// Done with no records and empty intervals.
		return cache instanceof SequenceTypeCache
			? ((SequenceTypeCache)cache).getCachedSequenceData(intervals,max_count)
			: new SequenceDataResult(StoredDataResult.Code.Done);
	}

	public LatestDataResult getLatestData(TypeDescriptor descriptor)
	{
		TypeCache cache = getCache(descriptor);
		// NotComplete with an empty collection.
		return cache instanceof LatestTypeCache
			? ((LatestTypeCache)cache).getCachedLatestData()
			: new LatestDataResult(null,StoredDataResult.Code.NotComplete);
	}

	public void informSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime, SequenceNumberResult result)
	{
		TypeCache cache = getCache(descriptor);
		// An answer for a cache of another kind is dropped.
		if (cache instanceof SequenceTypeCache)
			((SequenceTypeCache)cache).informSequenceInterval(fromTime,toTime,result);
	}

	public void informSequenceData(TypeDescriptor descriptor, SequenceDataResult result)
	{
		TypeCache cache = getCache(descriptor);
		if (cache instanceof SequenceTypeCache)
			((SequenceTypeCache)cache).insert(result);
	}

	public void informLatestData(TypeDescriptor descriptor, LatestDataResult result)
	{
		TypeCache cache = getCache(descriptor);
		if (cache instanceof LatestTypeCache)
			((LatestTypeCache)cache).insert(result);
	}

	public String getStatusString()
	{
		String status = "";
		for (TypeCache cache : allCaches())
			status += "\n| " + cache;
		// One line per cache, each prefixed by "\n| ", then the node manager's status last.
		return status + "\n| " + nodeManager.statusString();
	}
}
