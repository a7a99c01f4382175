/*
 * Stream block holding one TypeDescriptor, first and last sequence bounds given by the caller, the
 * earliest and latest record times, and a list of timestamped sequence records. The in-memory
 * constructor sorts the records by sequence and derives the time bounds and byte size from them.
 * toStream writes event, optional race, type, the four longs, then each record as a four-byte
 * length plus bytes. The reading constructor consumes the same order from a DataInput positioned
 * after its BlockHeader. Id 6 marks the race form and 2 the event-only form.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.IDataSequenceTime;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.Comparators;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SequenceDataBlock implements Block {
    /**
     * Fixed part before the records: 5*4 bytes for event and type plus 4*8 for first, last,
     * earliest and latest, 52 in all, and 4*4 more with a race. size() relies on these matching
     * toStream.
     */
    private final static int header_size_event = 5 * 4 + 4 * 8;
    private final static int header_size_event_race = header_size_event + 4 * 4;

    private final TypeDescriptor descriptor;
    private final long first;
    private final long last;
    private final long earliest;
    private final long latest;
    private final List<DataSequenceTimeBytes> data;
    private final int data_size;

    public SequenceDataBlock(TypeDescriptor descriptor, long first, long last, Collection<DataSequenceTimeBytes> data) {
        // Iterate through data set to find parameters.
        long early = Long.MAX_VALUE;
        long late = Long.MIN_VALUE;
        int dsize = 0;

        // Sort by sequence, then eliminate duplicates
        List<DataSequenceTimeBytes> dataList = makeDataList(data);
        if (dataList != null) {
            for (DataSequenceTimeBytes d : dataList) {
                // Example: record times 500, 200 and 900 give earliest 200 and latest 900,
                // whatever the sequence order.
                long time = d.getTime();
                if (time < early) {
                    early = time;
                }
                if (time > late) {
                    late = time;
                }
                // Bytes per record are its size plus the four-byte length prefix that
                // writeDataRecord emits.
                dsize += 4 + d.size();
            }
        }

        // We now have enough information to create the object.
        this.descriptor = descriptor;
        this.first = first;
        this.last = last;
        this.earliest = early;
        this.latest = late;
        this.data = dataList;
        this.data_size = dsize;
    }

    private static List<DataSequenceTimeBytes> makeDataList(Collection<DataSequenceTimeBytes> data) {
        if (data == null || data.isEmpty()) return null;

        // Sorting a new ArrayList leaves the caller's collection untouched; null or empty input
        // gives a null list, so data is null rather than empty.
        List<DataSequenceTimeBytes> res = new ArrayList<>(data);
        CollectionUtils.sortUnique(res, IDataSequenceTime.sequenceComparator);
        return res;
    }

    public SequenceDataBlock(DataInput in, BlockHeader header, boolean read) throws IOException {
        // Read data
        boolean has_race = header.getId() == 6;
        // The record bytes are the header size minus the fixed part. Records read back stay in
        // stream order and are not re-sorted.
        int dsize = header.getSize() -
                        (has_race ? header_size_event_race : header_size_event);
        UUID event = BlockIO.readUUID(in);
        UUID race = has_race ? BlockIO.readUUID(in) : null;
        int type = in.readInt();
        this.descriptor = has_race ? new TypeDescriptor(event, race, type) : new TypeDescriptor(event, type);
        this.first = in.readLong();
        this.last = in.readLong();
        this.earliest = in.readLong();
        this.latest = in.readLong();
        // With read false the records are skipped, data is null and data_size is 0, so size()
        // afterwards counts only the fixed part, although the four longs are still read.
        this.data_size = read ? dsize : 0;
        this.data = read ? readDataRecords(in, dsize) : null;
        if (!read && in.skipBytes(dsize) != dsize) {
            throw new IOException("Skipped too few bytes");
        }
    }

    private static List<DataSequenceTimeBytes> readDataRecords(DataInput in, int size) throws IOException {
        if (size == 0) return null;
        List<DataSequenceTimeBytes> data = new LinkedList<>();
        while (size > 0) {
            // Each record may take at most the remaining bytes less its prefix, so an overlong
            // length fails as a corrupt stream instead of reading past the block.
            DataSequenceTimeBytes rec = readDataRecord(in, size - 4);
            data.add(rec);
            size -= 4 + rec.size();
        }
        if (size < 0) {
            throw new RuntimeException("Corrupt data stream");
        }
        return data;
    }

    private static DataSequenceTimeBytes readDataRecord(DataInput in) throws IOException {
        return readDataRecord(in, Integer.MAX_VALUE);
    }

    private static DataSequenceTimeBytes readDataRecord(DataInput in, int max) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > max) {
            throw new RuntimeException("Corrupt data stream");
        }
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), size);
    }

    private static void writeDataRecord(DataOutput out, DataSequenceTimeBytes rec) throws IOException {
        int size = rec.size();
        out.writeInt(size);
        byte[] bytes = new byte[size];
        // The record is serialized into an array of exactly its reported size, then written as
        // length then bytes, the form readDataRecord expects.
        rec.to_buffer(ByteBuffer.wrap(bytes));
        out.write(bytes);
    }

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }

    public long getFirst() {
        return first;
    }

    public long getLast() {
        return last;
    }

    public long getEarliest() {
        return earliest;
    }

    public long getLatest() {
        return latest;
    }

    public List<DataSequenceTimeBytes> getData() {
        return CollectionUtils.getNonEmptyList(data);
    }

    @Override
    public int id() {
        return descriptor.hasRace() ? 6 : 2;
    }

    @Override
    public int size() {
        return (descriptor.hasRace() ? header_size_event_race : header_size_event) + data_size;
    }

    @Override
    public void toStream(DataOutput out) throws IOException {
        BlockIO.writeUUID(out, descriptor.getEvent());
        if (descriptor.hasRace()) {
            BlockIO.writeUUID(out, descriptor.getRace());
        }
        out.writeInt(descriptor.getType());
        out.writeLong(first);
        out.writeLong(last);
        out.writeLong(earliest);
        out.writeLong(latest);
        if (data != null) {
            for (DataSequenceTimeBytes d : data) {
                writeDataRecord(out, d);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SequenceDataBlock)) {
            return false;
        }
        SequenceDataBlock that = (SequenceDataBlock) obj;
        return
                descriptor.equals(that.descriptor)
                && this.first == that.first
                && this.last == that.last
                && this.earliest == that.earliest
                && this.latest == that.latest
                && Comparators.equalObjects(data, that.data);
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
