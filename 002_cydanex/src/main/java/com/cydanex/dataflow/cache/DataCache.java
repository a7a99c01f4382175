/*
 * Combines a live data provider and an optional stored data provider behind one object that serves
 * both live subscriptions and stored-data queries. Live subscriptions and connection changes go to
 * a StoredDataProviderStorage. Stored queries go to storedProvider. That is the storage alone when
 * no sdp is given; otherwise it nests the storage with a gate that feeds sdp's results back into
 * the storage. Connection events from ldp update the storage first and are then fanned out to
 * listeners registered here. A status line is logged at construction and then again every five
 * seconds by a one-shot timer that re-arms itself.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataProviderNested;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DataCache
extends AbstractStoreDataProvider
implements ILiveDataProvider
{
	private static final Logger logger = Logger.getLogger(DataCache.class);
	/**
	 * Delay between status log lines. showStatus arms a fresh one-shot wait each time, so the
	 * repetition depends on each wait completing without error.
	 */
	private static final Duration statusInterval = new Duration(5,Duration.Unit.SECONDS);

	private final IOService service;
	private final StoredDataProviderStorage storage;
	private final ILiveDataProvider liveProvider;
	private final IStoredDataProvider storedProvider;

	/**
	 * Outside listeners that receive the events relayed by connectionListener, always after the
	 * storage has been told.
	 */
	private final List<IConnectionListener> connectionListeners 
		= new LinkedList<IConnectionListener>();

	/**
	 * Registered with ldp only when ldp is non-null. Each event reaches the storage before any
	 * outside listener is called.
	 */
	private final IConnectionListener connectionListener = new IConnectionListener()
	{
		public void connected()
		{
			storage.liveConnected();
			for (IConnectionListener listener : connectionListeners)
				listener.connected();
		}

		public void disconnected()
		{
			storage.liveDisconnected();
			for (IConnectionListener listener : connectionListeners)
				listener.disconnected();
		}

		// Connect errors are not passed to the storage, only to the registered listeners.
		public void connectError(String msg)
		{
			for (IConnectionListener listener : connectionListeners)
				listener.connectError(msg);
		}
	};

	private final IHandleTimeout handleTimeout = new IHandleTimeout()
	{
		public void handle_timeout(IOError error)
		{
			// A wait that ends with an error does not call showStatus, so no new wait is armed and
			// periodic status logging stops.
			if (error.isOK())
				showStatus();
		}
	};

	/**
	 * Request counters are read without resetting them (false), followed by the storage's own
	 * status. The next run is then scheduled.
	 */
	private void showStatus()
	{
		logger.info("Status\n| Requests "
			+ getRequestStatus(false)
			+ storage.getStatusString()
		);
		Asio.waitFromNowOnce(service,statusInterval,handleTimeout);
	}

	public DataCache(
		IOService service, 
		ILiveDataProvider ldp, 
		IStoredDataProvider sdp,
		ICacheFeatures features,
		File cachePath,
		int cacheMaxMemNodes,
		int cacheMaxNodeSize
	)
	{
		this.service = service;
		this.storage = new StoredDataProviderStorage(
			service,
			ldp,
			features,
			cachePath,
			cacheMaxMemNodes,
			cacheMaxNodeSize
		);
		this.liveProvider = ldp;
		// Without sdp, stored queries are answered from the storage alone. With sdp, the gate
		// wraps it so every result sdp returns is also reported to the storage.
		this.storedProvider = 
			(sdp==null ? storage :
				new StoredDataProviderNested(
					storage,new StoredDataProviderGate(sdp,storage)));

		if (ldp!=null)
			ldp.addConnectionListener(connectionListener);

		// Starts the status loop; the first line is logged immediately, during construction.
		showStatus();
	}

	public String getIdentifier()
	{
		String lds = liveProvider!=null ? liveProvider.getIdentifier() : "No LDS";
		String sdp = storedProvider!=null ? storedProvider.getIdentifier() : "No SDP";
		return "Cache " + lds + " | " + sdp;
	}

	/**
	 * Answers from the local UTC clock with 0 as the second argument, without asking the live
	 * provider.
	 */
	public void getTimeOfServer(ITimeOfServer callback)
	{
		callback.gotTimeOfServer(TimeUtils.getUTCTime(), 0);
	}

	public void addConnectionListener(IConnectionListener listener)
	{
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(IConnectionListener listener)
	{
		connectionListeners.remove(listener);
	}

	/**
	 * Subscriptions go through the storage rather than straight to liveProvider.
	 */
	public void subscribe(TypeDescriptor descriptor, ILiveDataListener listener)
	{
		storage.liveSubscribe(descriptor,listener);
	}

	public void unsubscribe(TypeDescriptor descriptor)
	{
		storage.liveUnsubscribe(descriptor);
	}

	public String getRequestStatus(boolean reset)
	{
		return "cache " + storedProvider.getRequestStatus(reset);
	}

	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime)
	{
		return storedProvider.getSequenceInterval(descriptor,fromTime,toTime);
	}

	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count)
	{
		return storedProvider.getSequenceData(descriptor,intervals,max_count);
	}

	public LatestDataResult getLatestData(TypeDescriptor descriptor)
	{
		return storedProvider.getLatestData(descriptor);
	}
}
