/*
 * Caches sequence-numbered, timestamped records of one type in an ISeqTimeDataTable. It also
 * tracks three kinds of knowledge: sequence ranges treated as known, time ranges known to hold
 * data, and time ranges known to hold none. Live records extend these ranges from the previous
 * live record. Stored results add their requested intervals, and completed time lookups mark the
 * times outside the answer as empty. getSequenceInterval and getCachedSequenceData answer from
 * this state. Every read and update of the ranges holds the instance lock.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.utils.IntInterval;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;
import com.cydanex.utils.LongIntervals;
import com.cydanex.utils.Pair;
import com.cydanex.utils.TimeUtils;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;
import com.cydanex.utils.seqtimedatatable.SeqTimeDataTableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SequenceTypeCache 
extends TypeCache
{
	private static final Logger logger = Logger.getLogger(SequenceTypeCache.class);

	private final boolean storedToCache;
	private final ISeqTimeDataTable table;
	/**
	 * Sequence ranges the cache treats as fully known; some numbers inside them may have no stored
	 * record.
	 */
	private IntIntervals available = IntIntervals.empty;
	/**
	 * Kept disjoint from timesWithNoData: each update to one of the two subtracts the new range
	 * from, or excludes it against, the other.
	 */
	private LongIntervals timesWithData = LongIntervals.empty;
	private LongIntervals timesWithNoData = LongIntervals.empty;

	// Integer.MAX_VALUE means no live data received since the last (re)connect
	private int latestLiveSeq = Integer.MAX_VALUE;
	/**
	 * Timestamp of the latestLiveSeq record; only meaningful while latestLiveSeq is not
	 * Integer.MAX_VALUE.
	 */
	private long latestLiveTime;

	public SequenceTypeCache(TypeDescriptor descriptor,
		ILiveDataProvider liveProvider, 
		ISeqTimeDataTable table,
		boolean liveToCache,
		boolean storedToCache)
	{
		super(descriptor,liveProvider,liveToCache);
		this.storedToCache = storedToCache;
		this.table = table;
	}

	@Override
	public void liveDataToCache(byte[] bytes)
	{
		DataSequenceTimeBytes data = new DataSequenceTimeBytes(ByteBuffer.wrap(bytes),bytes.length);
		try
		{
			int seq = (int) data.getSequence();
			long timestamp = data.getTime();
			synchronized(this)
			{
				// Repeated or out-of-order live sequence numbers are logged and dropped, leaving
				// the table and ranges untouched.
				if (latestLiveSeq!=Integer.MAX_VALUE && seq<=latestLiveSeq)
					logger.warn("Decreasing sequence number for " + getDataDescriptor() + ": " + seq);
				else
				{
					table.insert(new DataItem(seq,timestamp,data.getBytes()));
					IntIntervals newSeqs;
					LongIntervals newTimes;
					// For example, the first record after a connect, with seq 50 at t=1000, adds
					// [50,50] and [1000,1000]. A next record with seq 53 at t=1300 adds sequences
					// [51,53] and times [1001,1300], so the gap between live records counts as
					// covered.
					if (latestLiveSeq==Integer.MAX_VALUE)
					{
						newSeqs = new IntIntervals(seq,seq);
						newTimes = new LongIntervals(timestamp,timestamp);
					}
					else
					{
						newSeqs = new IntIntervals(latestLiveSeq+1,seq);
						newTimes = new LongIntervals(latestLiveTime+1,timestamp);
					}
					available = IntIntervals.union(available,newSeqs);
					timesWithData = LongIntervals.union(timesWithData,newTimes);
					timesWithNoData = LongIntervals.subtract(timesWithNoData,newTimes);
					latestLiveSeq = seq;
					latestLiveTime = timestamp;
				}
			}
		}
		catch (SeqTimeDataTableException ex)
		{
			// table.insert runs before the range updates, so a failed insert leaves the ranges as
			// they were.
			logger.warn("liveDataToCache", ex);
		}
	}

	@Override
	public synchronized void liveDisconnected()
	{
		super.liveDisconnected();
		// Forces the next live record to start a single-point range instead of claiming the time
		// since the disconnect as covered.
		latestLiveSeq = Integer.MAX_VALUE;
	}

	/**
	 * Tracks the smallest and largest timestamps seen for one requested sequence interval.
	 */
	private static class TimeSpan
	{
		private long from;
		private long to;
		public TimeSpan(long first)
		{
			to = first;
			from = first;
		}
		public void add(long v)
		{
			if (v<from)
				from = v;
			else if (v>to)
				to = v;
		}
	}

	private static LongIntervals timeSpansToLongIntervals(Collection<TimeSpan> timeSpans)
	{
		LongIntervals ints = LongIntervals.empty;
		for (TimeSpan ts : timeSpans)
			ints = LongIntervals.union(ints,new LongIntervals(ts.from,ts.to));
		return ints;
	}

	/**
	 * Every record goes into the table, and its timestamp widens the span of the requested
	 * interval that encloses its sequence. For example, with intervals [10,20] and [30,40] and
	 * records at seq 12 (t=500), 18 (t=700) and 35 (t=900), the data times are [500,700] and
	 * [900,900]. All requested intervals then become available, including ones that returned no
	 * records.
	 */
	protected void insert(SequenceDataResult data)
	{
		markDataActivity();
		if (storedToCache && !data.error())
		{
			try
			{
				synchronized(this)
				{
					Map<IntInterval,TimeSpan> timeLimits = new HashMap<IntInterval,TimeSpan>();
					for (DataSequenceTimeBytes d : data.data)
					{
						int seq = (int) d.getSequence();
						long timestamp = d.getTime();
						table.insert(new DataItem(seq,timestamp,d.getBytes()));
						// A record outside every requested interval is still stored but adds no
						// time span.
						IntInterval key = data.intervals.enclosing(seq);
						if (key!=null)
						{
							TimeSpan timespanForInterval = timeLimits.get(key);
							if (timespanForInterval==null)
								timeLimits.put(key,new TimeSpan(timestamp));
							else 
								timespanForInterval.add(timestamp);
						}
						else
							logger.warn("Corrupt SequenceDataResult " + data);
					}
					available = IntIntervals.union(available,data.intervals);
					LongIntervals newTimes = timeSpansToLongIntervals(timeLimits.values());
					timesWithData = LongIntervals.union(timesWithData,newTimes);
					timesWithNoData = LongIntervals.subtract(timesWithNoData,newTimes);
				}
			}
			catch (SeqTimeDataTableException ex)
			{
				logger.warn("insert", ex);
			}
		}
	}

	/**
	 * A finished lookup of [fromTime,toTime] marks times without records as empty. Example: a
	 * lookup from 0 to 100 that finds records spanning [20,80] marks [0,19] empty. It also marks
	 * [81,100] empty, but only if cached data already reaches past 100. Times already known to
	 * hold data are then removed.
	 */
	protected void informSequenceInterval(long fromTime, long toTime, SequenceNumberResult data)
	{
		markDataActivity();
		if (storedToCache && data.done())
		{
			synchronized(this)
			{
				LongIntervals none;
				// An empty answer marks the whole requested range empty.
				if (data.sequenceInterval.isEmpty())
					none = new LongIntervals(fromTime,toTime);
				else
				{
					none = new LongIntervals(fromTime,data.timeInterval.getFirst()-1);
					if (!timesWithData.isEmpty() && timesWithData.peekTail().getLast()>toTime)
						none = LongIntervals.union(none,new LongIntervals(data.timeInterval.getLast()+1,toTime));
				}
				none = LongIntervals.subtract(none,timesWithData);
				timesWithNoData = LongIntervals.union(timesWithNoData,none);
			}
		}
	}

	/**
	 * True only when both values fall inside one and the same interval of lis.
	 */
	private boolean inSameLongInterval(LongIntervals lis, long v1, long v2)
	{
		LongInterval li1 = lis.enclosing(v1);
		LongInterval li2 = lis.enclosing(v2);
		return li1!=null && li2!=null && li1.equals(li2);
	}

	/**
	 * Returns the first record at or after the adjusted time, paired with whether that time lies
	 * inside a known data range.
	 */
	private Pair<DataItem,Boolean> findFromItem(long time)
	throws SeqTimeDataTableException
	{
		// A time inside a known-empty span moves just past that span's end. A span reaching
		// Long.MAX_VALUE gives no result.
		LongInterval encl = timesWithNoData.enclosing(time);
		if (encl!=null)
		{
			time = encl.getLast();
			if (time==Long.MAX_VALUE)
				return null;
			time++;
		}
		DataItem item = table.findFirstNotBefore(time);
		return item==null ? null : Pair.make(item,timesWithData.contains(time));
	}

	private Pair<DataItem,Boolean> findToItem(long time)
	throws SeqTimeDataTableException
	{
		// Past the newest live record, that record serves as the end with a true flag; its bytes
		// are null because only its sequence and time are read.
		if (latestLiveSeq!=Integer.MAX_VALUE && time>latestLiveTime)
			return Pair.make(new DataItem(latestLiveSeq,latestLiveTime,null),true);
		LongInterval encl = timesWithNoData.enclosing(time);
		if (encl!=null)
		{
			// Mirrors findFromItem: the search moves just before the start of the empty span, and
			// Long.MIN_VALUE gives no result.
			time = encl.getFirst();
			if (time==Long.MIN_VALUE)
				return null;
			time--;
		}
		DataItem item = table.findLastNotAfter(time);
		return item==null ? null : Pair.make(item,timesWithData.contains(time));
	}

	/**
	 * Returns empty when fromTime is greater than toTime or both ends lie in one known-empty span.
	 * Returns unknown when either end finds no record, and error on a table failure. Otherwise the
	 * result is Done only when both adjusted end times lie in known data ranges.
	 */
	public SequenceNumberResult getSequenceInterval(long fromTime, long toTime)
	{
		markDataActivity();
		try
		{
			synchronized(this)
			{
				if (fromTime>toTime || inSameLongInterval(timesWithNoData,fromTime, toTime))
					return SequenceNumberResult.empty;
				
				Pair<DataItem,Boolean> fromResult = findFromItem(fromTime);
				if (fromResult==null)
					return SequenceNumberResult.unknown;
				
				Pair<DataItem,Boolean> toResult = findToItem(toTime);
				if (toResult==null)
					return SequenceNumberResult.unknown;

				StoredDataResult.Code code = 
					fromResult.second() && 	toResult.second() 
						? StoredDataResult.Code.Done
						: StoredDataResult.Code.NotComplete;
				return SequenceNumberResult.make(
					code,
					fromResult.first().getSequence(),
					fromResult.first().getTime(),
					toResult.first().getSequence(),
					toResult.first().getTime()
				);
			}
		}
		catch (SeqTimeDataTableException ex)
		{
			logger.warn("getSequenceInterval", ex);
			return SequenceNumberResult.error;
		}
	}

	public synchronized SequenceDataResult getCachedSequenceData(IntIntervals intervals, int max_count)
	{
		// The request is limited to available. An empty intersection or a max_count of zero or
		// less gives Done with no data.
		intervals = IntIntervals.intersection(intervals,available);
		if (intervals.isEmpty() || max_count<=0)
			return new SequenceDataResult(StoredDataResult.Code.Done);
		markDataActivity();
		try
		{
			// Each call serves only the lowest remaining interval; the received range tells the
			// caller which sequences were covered.
			IntInterval head = intervals.peekHead();
			List<DataItem> items = table.find(head.getFirst(),head.getLast(),max_count);
			// A head interval with no stored records is reported as received with no data. It is
			// Done only if no other interval remained.
			if (items==null || items.isEmpty())
			{
				IntIntervals received = new IntIntervals(head);
				intervals = IntIntervals.subtract(intervals,received);
				return new SequenceDataResult(null,received,(intervals.isEmpty() ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete));
			}
			else
			{
				List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>(items.size());
				for (DataItem item : items)
					data.add(new DataSequenceTimeBytes(item.getSequence(),item.getTime(),item.getBytes()));
				// For example, with head [10,20], max_count 5 and records 10 to 14, received is
				// [10,14]. The result stays NotComplete even when the head was fully served.
				int last = (int) data.get(data.size()-1).getSequence();
				IntIntervals received = new IntIntervals(head.getFirst(),last);
				return new SequenceDataResult(data,received,StoredDataResult.Code.NotComplete);
			}
		}
		catch (SeqTimeDataTableException ex)
		{
			logger.warn("getSequenceData", ex);
			return new SequenceDataResult(StoredDataResult.Code.Error);
		}
	}

	/**
	 * Only the table, available and timesWithData are cleared; the known-empty ranges and the live
	 * position keep their values.
	 */
	@Override
	public synchronized void cleanup()
	{
		try
		{
			table.clear();
		}
		catch (SeqTimeDataTableException ex)
		{
			logger.warn("cleanup", ex);
		}
		available = IntIntervals.empty;
		timesWithData = LongIntervals.empty;
	}

	private static String intToString(int v)
	{
		// Integer.MAX_VALUE, meaning no live record yet, prints as "?".
		return v==Integer.MAX_VALUE ? "?" : Integer.toString(v);
	}
	private static String timeToString(long v)
	{
		return 
			v==Long.MIN_VALUE ? "-inf" : 
				v==Long.MAX_VALUE ? "inf" : 
					TimeUtils.formatDate(v);
	}
	private static String timeIntervalToString(LongInterval li)
	{
		return "[" + timeToString(li.getFirst()) + ", " + timeToString(li.getLast()) + "]";
	}
	/**
	 * Walks the intervals by taking the head and subtracting it until none are left.
	 */
	private static String timeIntervalsToString(LongIntervals timeints)
	{
		String res = new String();
		while (!timeints.isEmpty())
		{
			LongInterval li = timeints.peekHead();
			timeints = LongIntervals.subtract(timeints,new LongIntervals(li));
			if (!res.isEmpty())
				res += " ";
			res += timeIntervalToString(li);
		}
		return res;
	}

	@Override
	public synchronized String toString()
	{
		return "Sequence " + super.toString()
			+ " latest:" + intToString(latestLiveSeq)
			+ " available: " + available
			+ " " + timeIntervalsToString(timesWithData)
			+ " void: " + timeIntervalsToString(timesWithNoData);
	}
}
