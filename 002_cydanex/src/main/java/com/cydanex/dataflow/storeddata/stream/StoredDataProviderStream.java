/*
 * Serves stored sequence and latest data from a stream of header-prefixed blocks reached through
 * an IStreamReaderOpener. The first query runs checkInitialized, which scans the whole stream once
 * and keeps each indexed block's header object with its offset, in stream order. Queries then
 * choose blocks from those lists and read their bodies through ForwardBlockReader, which reopens
 * the stream and skips forward to each offset. Public methods are synchronized because they share
 * the lists and the initialized flag.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceIntervals;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderStream implements IStoredDataProvider {
    private static final Logger logger = Logger.getLogger(StoredDataProviderStream.class);

    private final IStreamReaderOpener opener;
    /**
     * Kept in ascending offset order by the scan; the forward-only block reads in getSequenceData
     * and getLatestData depend on that order.
     */
    private final List<SequenceHeaderItem> sequenceBlocks = new LinkedList<SequenceHeaderItem>();
    private final List<LatestHeaderItem> latestBlocks = new LinkedList<LatestHeaderItem>();
    /**
     * Counts only the stream opens made to read block bodies; the index scan's open is not
     * counted.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    /**
     * Set only when a scan reaches end of stream, so a scan that fails in any other way is tried
     * again on the next query.
     */
    private boolean initialized = false;

    public StoredDataProviderStream(IStreamReaderOpener opener) {
        this.opener = opener;
    }

    // ===================================================================================
    // INIT

    private void gotSequenceData(SequenceDataBlock block, long pos)
    {
        // A block whose first value exceeds its last holds no sequence range, so it is left out of
        // the index and never read.
        if (block.getFirst() <= block.getLast())
            sequenceBlocks.add(new SequenceHeaderItem(block, pos));
    }
    private void gotLatestData(LatestDataBlock block, long pos)
    {
        latestBlocks.add(new LatestHeaderItem(block, pos));
    }

    // ===================================================================================
    // DATA

    private void skipBytes(IStreamReader input, long count) throws IOException {
        if (count < 0)
            throw new IOException("Trying to skip negative amount");
        // skipBytes may skip fewer bytes; carrying on would misread the next header. It takes an
        // int, so a longer count is skipped in parts.
        for (int n; count > 0; count -= n)
            if (input.skipBytes(n = (int) Math.min(count, Integer.MAX_VALUE)) != n)
                throw new IOException("Skipped too few bytes");
    }

    private class ForwardBlockReader {
        private IStreamReader input = null;
        private long pos = 0;

        /**
         * Skips from the end of the previous block to offset, so offsets must rise between calls
         * on one reader; a smaller offset gives a negative skip and an IOException. Example: after
         * a block at 100 with body size 40, pos is 148, so a block at 200 needs a skip of 52.
         */
        private Block readBlock(long offset) throws IOException {
            // The stream is opened on first use, so a query that reads no block opens nothing and
            // leaves requestCount unchanged.
            if (input == null) {
                input = opener.open();
                requestCount.incrementAndGet();
            }
            skipBytes(input, offset - pos);
            BlockHeader header = new BlockHeader(input);
            // 8 bytes of block header precede the block body
            pos = offset + 8L + header.getSize();
            return BlockIO.readBlock(input, header, true);
        }
        protected SequenceDataBlock readSequenceBlock(long offset) throws IOException {
            return (SequenceDataBlock)readBlock(offset);
        }
        protected LatestDataBlock readLatestBlock(long offset) throws IOException {
            return (LatestDataBlock)readBlock(offset);
        }
        protected void close()
        {
            try
            {
                if (input != null)
                    input.close();
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Reads a single block with its own reader; any failure is logged and returned as null, which
     * callers report as an error.
     */
    private SequenceDataBlock readSequenceBlock(long offset)
    {
        ForwardBlockReader reader = new ForwardBlockReader();
        try {
            return reader.readSequenceBlock(offset);
        } catch (Exception ex) {
            logger.warn("readSequenceBlock", ex);
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * Builds the index by reading headers from offset zero until end of stream, and returns
     * whether the index is complete.
     */
    private boolean checkInitialized()
    {
        if (!initialized)
        {
            IStreamReader input = null;
            try
            {
                long pos = 0;
                // A scan after a failed one starts the index again.
                sequenceBlocks.clear();
                latestBlocks.clear();
                input = opener.open();
                while (true)
                {
                    BlockHeader header = new BlockHeader(input);
                    Block block = BlockIO.readBlock(input, header, false);
                    // When BlockIO returns null, the body is skipped by the header's size so that
                    // the next header read lands on the following block.
                    if (block == null)
                        skipBytes(input, header.getSize());
                    else if (block instanceof SequenceDataBlock)
                        gotSequenceData((SequenceDataBlock)block, pos);
                    else if (block instanceof LatestDataBlock)
                        gotLatestData((LatestDataBlock)block, pos);
                    // The offset advances by 8 header bytes plus the body size, so it stays
                    // correct only if each read or skip consumed exactly that body.
                    pos += 8 + header.getSize();
                }
            }
            catch (EOFException ex) { initialized = true; }
            catch (Exception ex) { logger.warn("Error initializing", ex); }
            finally
            {
                try
                {
                    if (input != null)
                        input.close();
                }
                catch (IOException ex) {}
            }
        }
        return initialized;
    }

    @Override
    public synchronized String getIdentifier() {
        return opener.identifier();
    }

    @Override
    public synchronized String getRequestStatus(boolean reset) {
        // When reset is true, getAndSet reads the count and zeroes it in one step, so opens made
        // between calls are not lost.
        return opener.identifier() + " " + (reset ? requestCount.getAndSet(0) : requestCount.get());
    }

    /**
     * Returns the smallest sequence among entries at or after time, or Integer.MAX_VALUE if there
     * are none.
     */
    private int firstOnOrAfter(SequenceDataBlock dataBlock, long time)
    {
        int seq = Integer.MAX_VALUE;
        for (DataSequenceTimeBytes data : dataBlock.getData())
            if (data.getTime() >= time)
                seq = Math.min(seq, (int)data.getSequence());
        return seq;
    }

    /**
     * Returns the largest sequence among entries at or before time, or Integer.MIN_VALUE if there
     * are none.
     */
    private int lastOnOrBefore(SequenceDataBlock dataBlock, long time)
    {
        int seq = Integer.MIN_VALUE;
        for (DataSequenceTimeBytes data : dataBlock.getData())
            if (data.getTime() <= time)
                seq = Math.max(seq, (int)data.getSequence());
        return seq;
    }

    /**
     * Among blocks of this type that end at or after time, picks the one that starts earliest,
     * keeping the first in stream order on ties. It returns Done only if that block also starts at
     * or before time. Example: with blocks spanning 10..20 and 25..40 and time 22, the second
     * block is chosen and the result is NotComplete because 25 > 22.
     */
    @Override
    public synchronized SequenceNumberResult getFirstOnOrAfter(TypeDescriptor descriptor, long time)
    {
        if (!checkInitialized())
            return SequenceNumberResult.newError();

        SequenceHeaderItem best = null;
        for (SequenceHeaderItem item : sequenceBlocks)
        {
            SequenceDataBlock block = item.getBlock();
            if (descriptor.equals(block.getTypeDescriptor()))
                if (time <= block.getLatest())
                    if (best == null || block.getEarliest() < best.getBlock().getEarliest())
                        best = item;
        }

        if (best == null)
            return SequenceNumberResult.newUnknown(true);

        SequenceDataBlock block = readSequenceBlock(best.getOffset());
        if (block == null)
            return SequenceNumberResult.newError();

        int seq = firstOnOrAfter(block, time);

        return block.getEarliest() <= time
                ? SequenceNumberResult.newDone(seq)
                : SequenceNumberResult.newNotComplete(seq);
    }

    /**
     * Mirrors getFirstOnOrAfter: picks the matching block that starts at or before time and ends
     * latest. The result is Done only if that block ends at or after time, so with blocks 10..20
     * and 25..40 and time 22 the result is NotComplete.
     */
    @Override
    public synchronized SequenceNumberResult getLastOnOrBefore(TypeDescriptor descriptor, long time)
    {
        if (!checkInitialized())
            return SequenceNumberResult.newError();

        SequenceHeaderItem best = null;
        for (SequenceHeaderItem item : sequenceBlocks)
        {
            SequenceDataBlock block = item.getBlock();
            if (descriptor.equals(block.getTypeDescriptor()))
                if (block.getEarliest() <= time)
                    if (best == null || block.getLatest() > best.getBlock().getLatest())
                        best = item;
        }

        if (best == null)
            return SequenceNumberResult.newUnknown(false);

        SequenceDataBlock block = readSequenceBlock(best.getOffset());
        if (block == null)
            return SequenceNumberResult.newError();

        int seq = lastOnOrBefore(block, time);

        return time <= block.getLatest()
                ? SequenceNumberResult.newDone(seq)
                : SequenceNumberResult.newNotComplete(seq);
    }

    /**
     * Keeps the entries that fall in intervals and stops after max_count of them, which must be
     * positive on entry. On stopping, the intervals are cut back to end at the last kept sequence.
     * Example: intervals (5,20), max_count 3, entries 5, 6, 7, 8 keep 5 to 7 and return (5,7).
     */
    private SequenceDataResult getSequenceDataFromBlock(SequenceDataBlock block, SequenceIntervals intervals, int max_count)
    {
        List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();
        for (DataSequenceTimeBytes d : block.getData())
        {
            int seq = (int)d.getSequence();
            if (!intervals.contains(seq))
                continue;
            data.add(d);
            if (--max_count == 0)
            {
                intervals = SequenceIntervals.subtract(intervals, new SequenceIntervals(seq + 1, Integer.MAX_VALUE));
                break;
            }
        }
        return new SequenceDataResult(data, intervals, StoredDataResult.Code.Done);
    }

    /**
     * Reads each matching block whose first..last range overlaps what is still wanted, all through
     * one forward reader. The whole overlap counts as received even where the block has no entry
     * for it. Returns NotComplete once max_count entries are collected, Done otherwise, and Error
     * if any read fails.
     */
    @Override
    public synchronized SequenceDataResult getSequenceData(TypeDescriptor descriptor, SequenceIntervals intervals, int max_count)
    {
        if (!checkInitialized())
            return new SequenceDataResult(StoredDataResult.Code.Error);
        if (intervals.isEmpty() || max_count <= 0)
            return new SequenceDataResult(StoredDataResult.Code.Done);

        ForwardBlockReader reader = new ForwardBlockReader();
        SequenceIntervals received = SequenceIntervals.empty;
        List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();
        try
        {
            for (SequenceHeaderItem item : sequenceBlocks)
            {
                SequenceDataBlock block = item.getBlock();
                if (!descriptor.equals(block.getTypeDescriptor()))
                    continue;
                SequenceIntervals overlap = SequenceIntervals.intersection(intervals, new SequenceIntervals((int)block.getFirst(), (int)block.getLast()));
                if (overlap.isEmpty())
                    continue;
                block = reader.readSequenceBlock(item.getOffset());
                SequenceDataResult res = getSequenceDataFromBlock(block, overlap, max_count);
                data.addAll(res.data);
                received = SequenceIntervals.union(received, res.intervals);
                // Removing what was received stops later overlapping blocks from supplying the
                // same sequences again.
                intervals = SequenceIntervals.subtract(intervals, res.intervals);
                max_count -= res.data.size();
                if (max_count == 0)
                    return new SequenceDataResult(data, received, StoredDataResult.Code.NotComplete);
                if (intervals.isEmpty())
                    break;
            }
            return new SequenceDataResult(data, received, StoredDataResult.Code.Done);
        }
        catch (Exception ex) {
            logger.warn("getSequenceData", ex);
            return new SequenceDataResult(StoredDataResult.Code.Error);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Merges every matching latest block, in stream order, into a UUID-keyed map through
     * LatestDataResult.updateMap. Success is reported as NotComplete.
     */
    @Override
    public synchronized LatestDataResult getLatestData(TypeDescriptor descriptor)
    {
        if (!checkInitialized())
            return new LatestDataResult(null, StoredDataResult.Code.Error);

        ForwardBlockReader reader = new ForwardBlockReader();
        Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
        try
        {
            for (LatestHeaderItem item : latestBlocks)
            {
                LatestDataBlock block = item.getBlock();
                if (descriptor.equals(block.getTypeDescriptor()))
                {
                    block = reader.readLatestBlock(item.getOffset());
                    LatestDataResult.updateMap(map, block.getData());
                }
            }
            return new LatestDataResult(map.values(), StoredDataResult.Code.NotComplete);
        }
        catch (Exception ex) {
            logger.warn("getLatestData", ex);
            return new LatestDataResult(null, StoredDataResult.Code.Error);
        }
        finally {
            reader.close();
        }
    }

}
