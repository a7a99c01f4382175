/*
 * Answers stored-data queries from a stream of blocks that can only be opened and read forward.
 * The first query makes loadIndex scan the whole stream once, keeping each sequence and latest
 * block's header fields with its offset. Later queries choose blocks from that index and reopen
 * the stream through a BlockReader, which skips forward to those offsets to read them in full.
 * Every public method is synchronized, so the index lists and indexComplete are touched only under
 * the instance lock, and openCount tallies the reopens for getRequestStatus.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.autolog.Logger;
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
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderStream implements IStoredDataProvider {
    private static final Logger logger = Logger.getLogger(StoredDataProviderStream.class);

    private final IStreamReaderOpener streamOpener;
    /**
     * Both lists are filled in stream order, so offsets rise along each list; this lets one
     * BlockReader serve a whole query by reading forward.
     */
    private final List<SequenceHeaderItem> sequenceItems = new LinkedList<SequenceHeaderItem>();
    private final List<LatestHeaderItem> latestItems = new LinkedList<LatestHeaderItem>();
    /**
     * Counts only opens made by BlockReader; the index scan's own open is not counted.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Set only when the scan hits end of stream; after any other error the next call scans again
     * from offset 0.
     */
    private boolean indexComplete = false;

    public StoredDataProviderStream(IStreamReaderOpener stream) {
        this.streamOpener = stream;
    }

    /**
     * skipBytes may skip fewer bytes than asked, so a short skip is an error; a negative size
     * means the target is behind the current position. skipBytes takes an int, so a longer size
     * is skipped in parts.
     */
    private static void skipFully(IStreamReader reader, long size) throws IOException {
        if (size < 0) {
            throw new IOException("Trying to skip negative amount");
        }
        for (int n; size > 0; size -= n) {
            if (reader.skipBytes(n = (int) Math.min(size, Integer.MAX_VALUE)) != n) {
                throw new IOException("Skipped too few bytes");
            }
        }
    }

    /**
     * A fresh BlockReader means each call opens the stream once; any failure, including a block of
     * another kind at that offset, is logged and gives null.
     */
    private SequenceDataBlock readSequenceBlock(long offset) {
        BlockReader reader = new BlockReader();
        try {
            return reader.readSequenceAt(offset);
        } catch (Exception e) {
            logger.warn("readSequenceBlock", e);
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * Query methods turn a false result into an Error. Blocks are read back to back: a block that
     * readBlock does not return is skipped by its header size, and a returned block must leave the
     * reader at its end, because the next header is read straight after it.
     */
    private boolean loadIndex() {
        if (!indexComplete) {
            IStreamReader reader = null;
            try {
                long offset = 0;
                // A scan after a failed one starts the index again.
                sequenceItems.clear();
                latestItems.clear();
                reader = streamOpener.open();
                // There is no exit test; the loop ends only by an exception, normally the
                // EOFException at end of stream.
                for (; ; ) {
                    BlockHeader header = new BlockHeader(reader);
                    Block block = BlockIO.readBlock(reader, header, false);
                    if (block == null) {
                        skipFully(reader, header.getSize());
                    } else if (block instanceof SequenceDataBlock) {
                        SequenceDataBlock sequenceBlock = (SequenceDataBlock) block;
                        // A block whose first sequence is above its last covers no sequences and
                        // stays out of the index.
                        if (sequenceBlock.getFirst() <= sequenceBlock.getLast()) {
                            sequenceItems.add(new SequenceHeaderItem(sequenceBlock, offset));
                        }
                    } else if (block instanceof LatestDataBlock) {
                        latestItems.add(new LatestHeaderItem((LatestDataBlock) block, offset));
                    }
                    // For example, a block at offset 0 whose header gives size 100 puts the next
                    // block at offset 108.
                    offset += 8 + header.getSize();
                }
            } catch (EOFException e) {
                indexComplete = true;
            } catch (Exception e) {
                logger.warn("Error initializing", e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return indexComplete;
    }

    // IStoredDataProvider implementation

    @Override
    synchronized public String getIdentifier() {
        return streamOpener.identifier();
    }

    @Override
    synchronized public String getRequestStatus(boolean reset) {
        // With reset, getAndSet returns the count and zeroes it in one step, so an open that
        // happens between the read and the clear is not lost.
        return streamOpener.identifier() + " " + (reset ? openCount.getAndSet(0) : openCount.get());
    }

    /**
     * Among blocks of the type whose latest time is at or after dataTime, this takes the one with
     * the smallest earliest time, keeping the first found on ties. It then finds the smallest
     * sequence timed at or after dataTime, or Integer.MAX_VALUE if there is none. For example,
     * blocks spanning times 10–20 and 30–40 with dataTime 25 leave only the second, and because it
     * starts at 30 the result is NotComplete.
     */
    synchronized public SequenceNumberResult getFirstOnOrAfter(TypeDescriptor type, long dataTime) {
        if (!loadIndex()) {
            return SequenceNumberResult.newError();
        }
        SequenceHeaderItem ret = null;
        for (SequenceHeaderItem h : sequenceItems) {
            SequenceDataBlock block = h.getBlock();
            if (type.equals(block.getTypeDescriptor())) {
                if (dataTime <= block.getLatest()) {
                    if ((ret == null) || (block.getEarliest() < ret.getBlock().getEarliest())) {
                        ret = h;
                    }
                }
            }
        }
        if (ret == null) {
            return SequenceNumberResult.newUnknown(true);
        }
        SequenceDataBlock block = readSequenceBlock(ret.getOffset());
        if (block == null) {
            return SequenceNumberResult.newError();
        }
        int seq = Integer.MAX_VALUE;
        for (DataSequenceTimeBytes p : block.getData()) {
            if (p.getTime() >= dataTime) {
                seq = Math.min(seq, (int) p.getSequence());
            }
        }
        if (block.getEarliest() <= dataTime) {
            return SequenceNumberResult.newDone(seq);
        } else {
            return SequenceNumberResult.newNotComplete(seq);
        }
    }

    /**
     * Mirrors getFirstOnOrAfter: among blocks that start at or before dataTime it takes the
     * greatest latest time, then the largest sequence timed at or before dataTime, or
     * Integer.MIN_VALUE if none. The result is Done only when dataTime is not past that block's
     * latest time.
     */
    synchronized public SequenceNumberResult getLastOnOrBefore(TypeDescriptor type, long dataTime) {
        if (!loadIndex()) {
            return SequenceNumberResult.newError();
        }
        SequenceHeaderItem ret = null;
        for (SequenceHeaderItem h : sequenceItems) {
            SequenceDataBlock block = h.getBlock();
            if (type.equals(block.getTypeDescriptor())) {
                if (block.getEarliest() <= dataTime) {
                    if ((ret == null) || (block.getLatest() > ret.getBlock().getLatest())) {
                        ret = h;
                    }
                }
            }
        }
        if (ret == null) {
            return SequenceNumberResult.newUnknown(false);
        }
        SequenceDataBlock block = readSequenceBlock(ret.getOffset());
        if (block == null) {
            return SequenceNumberResult.newError();
        }
        int seq = Integer.MIN_VALUE;
        for (DataSequenceTimeBytes p : block.getData()) {
            if (p.getTime() <= dataTime) {
                seq = Math.max(seq, (int) p.getSequence());
            }
        }
        if (dataTime <= block.getLatest()) {
            return SequenceNumberResult.newDone(seq);
        } else {
            return SequenceNumberResult.newNotComplete(seq);
        }
    }

    /**
     * Keeps the entries whose sequence lies in intervals, in stored order. The intervals returned
     * count as handled: all of them if the limit is not reached, otherwise only the part up to the
     * last sequence taken. For example, intervals 1–10 with maxItems 3 and entries 1 to 10 give
     * entries 1–3 and intervals 1–3. A maxItems of 0 or less never meets the limit test, so
     * callers pass a positive value.
     */
    private static SequenceDataResult collectData(SequenceDataBlock block, SequenceIntervals intervals, int maxItems) {
        List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();
        for (DataSequenceTimeBytes d : block.getData()) {
            int seq = (int) d.getSequence();
            if (intervals.contains(seq)) {
                data.add(d);
                if (--maxItems == 0) {
                    intervals = SequenceIntervals.subtract(intervals, new SequenceIntervals(seq + 1, Integer.MAX_VALUE));
                    break;
                }
            }
        }
        return new SequenceDataResult(data, intervals, StoredDataResult.Code.Done);
    }

    @Override
    synchronized public SequenceDataResult getSequenceData(TypeDescriptor type, SequenceIntervals intervals, int maxItems) {
        if (!loadIndex()) {
            return new SequenceDataResult(StoredDataResult.Code.Error);
        }
        if (intervals.isEmpty() || maxItems <= 0) {
            return new SequenceDataResult(StoredDataResult.Code.Done);
        }
        BlockReader reader = new BlockReader();
        try {
            SequenceIntervals done = SequenceIntervals.empty;
            List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();

            for (SequenceHeaderItem h : sequenceItems) {
                SequenceDataBlock block = h.getBlock();
                if (!type.equals(block.getTypeDescriptor())) {
                    continue;
                }
                // Passing only the still-open part inside this block's range keeps sequences
                // already served by an earlier block from being taken twice.
                SequenceIntervals rem = SequenceIntervals.intersection(intervals,
                        new SequenceIntervals((int) block.getFirst(), (int) block.getLast()));
                if (rem.isEmpty()) {
                    continue;
                }
                block = reader.readSequenceAt(h.getOffset());
                SequenceDataResult result = collectData(block, rem, maxItems);
                data.addAll(result.data);
                done = SequenceIntervals.union(done, result.intervals);
                // The request shrinks by what was handled, so later blocks serve only what is
                // still missing and the loop can stop once nothing is left.
                intervals = SequenceIntervals.subtract(intervals, result.intervals);
                maxItems -= result.data.size();
                // The limit was reached, so NotComplete signals that the sequences outside done
                // are still to be fetched.
                if (maxItems == 0) {
                    return new SequenceDataResult(data, done, StoredDataResult.Code.NotComplete);
                }
                if (intervals.isEmpty()) {
                    break;
                }
            }
            return new SequenceDataResult(data, done, StoredDataResult.Code.Done);
        } catch (Exception e) {
            logger.warn("getSequenceData", e);
            return new SequenceDataResult(StoredDataResult.Code.Error);
        } finally {
            reader.close();
        }
    }

    @Override
    synchronized public LatestDataResult getLatestData(TypeDescriptor type) {
        if (!loadIndex()) {
            return new LatestDataResult(null, StoredDataResult.Code.Error);
        }
        BlockReader reader = new BlockReader();

        Map data = new HashMap();
        try {
            for (LatestHeaderItem h : latestItems) {
                if (type.equals(h.getBlock().getTypeDescriptor())) {
                    LatestDataBlock r = reader.readLatestAt(h.getOffset());
                    LatestDataResult.updateMap(data, r.getData());
                }
            }
            return new LatestDataResult(data.values(), StoredDataResult.Code.NotComplete);
        } catch (Exception e) {
            logger.warn("getLatestData", e);
            return new LatestDataResult(null, StoredDataResult.Code.Error);
        } finally {
            reader.close();
        }
    }

    ///////////////////////////////
    // Helper class to read data //
    ///////////////////////////////

    private final class BlockReader {
        private StoredDataProviderStream owner = StoredDataProviderStream.this;
        private IStreamReader reader = null;
        private long position = 0;

        /**
         * Opens the stream lazily on the first read and counts that open, then skips from the
         * current position to offset. Offsets must therefore never decrease, because a backward
         * offset makes skipFully throw. position is then set to the start of the next block, which
         * requires readBlock with true to consume the whole block.
         */
        private Block readBlockAt(long offset) throws IOException {
            if (reader == null) {
                reader = owner.streamOpener.open();
                owner.openCount.incrementAndGet();
            }
            skipFully(reader, offset - position);
            BlockHeader header = new BlockHeader(reader);
            position = offset + 8 + header.getSize();
            return BlockIO.readBlock(reader, header, true);
        }

        protected final SequenceDataBlock readSequenceAt(long offset) throws IOException {
            return (SequenceDataBlock) readBlockAt(offset);
        }

        protected final LatestDataBlock readLatestAt(long offset) throws IOException {
            return (LatestDataBlock) readBlockAt(offset);
        }

        /**
         * Does nothing if no read ever opened the stream; errors from close are ignored.
         */
        protected final void close() {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
