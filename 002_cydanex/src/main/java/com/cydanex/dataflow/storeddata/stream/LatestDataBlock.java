/*
 * Stream block holding one TypeDescriptor and a collection of latest-value records. It is built
 * either from memory or from a DataInput positioned just after its BlockHeader. toStream writes
 * the event UUID, the race UUID only when present, the type int, then each record as a four-byte
 * length followed by its bytes. The reading constructor consumes that same sequence. The block id,
 * 5 with a race and 1 without, tells the reader whether race bytes follow, and size() must equal
 * the byte count toStream writes.
 */
package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.IDataLatest;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.Comparators;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class LatestDataBlock implements Block {
    /**
     * Byte counts of the fixed part before the records: 5*4 for the event-only form and 4*4 more
     * when a race is written. size() adds these to data_size, so they must agree with toStream.
     */
    private final static int header_size_event = 5 * 4;
    private final static int header_size_event_race = header_size_event + 4 * 4;

    private final TypeDescriptor descriptor;
    private final Collection<DataLatestBytes> data;
    private final int data_size;

    public LatestDataBlock(TypeDescriptor descriptor, Collection<DataLatestBytes> data) {
        // Iterate through data set to find parameters.
        int dsize = 0;
        if (data != null) {
            for (IDataLatest d : data) {
                // Each record costs its own size plus the four-byte length prefix; two records of
                // 10 and 6 bytes give 24.
                dsize += 4 + d.size();
            }
        }

        // We now have enough information to create the object.
        this.descriptor = descriptor;
        this.data = data;
        this.data_size = dsize;
    }

    public LatestDataBlock(DataInput in, BlockHeader header, boolean read) throws IOException {
        // Read data
        boolean has_race = header.getId() == 5;
        // The record bytes are what the header size leaves after the fixed part. With read false
        // they are skipped, data stays null and data_size is 0, so size() then reports only the
        // fixed part.
        int dsize = header.getSize() -
                        (has_race ? header_size_event_race : header_size_event);
        UUID event = BlockIO.readUUID(in);
        UUID race = has_race ? BlockIO.readUUID(in) : null;
        int type = in.readInt();
        descriptor = has_race ? new TypeDescriptor(event, race, type) : new TypeDescriptor(event, type);
        data_size = read ? dsize : 0;
        data = read ? readDataRecords(in, dsize) : null;
        if (!read && in.skipBytes(dsize) < dsize) {
            throw new IOException("Skipped too few bytes");
        }
    }

    private static List<DataLatestBytes> readDataRecords(DataInput in, int size) throws IOException {
        if (size == 0) return null;
        List<DataLatestBytes> data = new LinkedList<>();
        // Each record is read with a cap of the remaining bytes minus its prefix, so a length that
        // overruns the block fails as corrupt. With 24 bytes, records of 10 and 6 leave 10 and
        // then 0.
        while (size > 0) {
            DataLatestBytes rec = readDataRecord(in, size - 4);
            data.add(rec);
            size -= 4 + rec.size();
        }
        if (size < 0) {
            throw new RuntimeException("Corrupt data stream");
        }
        return data;
    }

    private static DataLatestBytes readDataRecord(DataInput in) throws IOException {
        return readDataRecord(in, Integer.MAX_VALUE);
    }

    private static DataLatestBytes readDataRecord(DataInput in, int max) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > max) {
            throw new RuntimeException("Corrupt data stream");
        }
        byte[] b = new byte[size];
        in.readFully(b);
        return new DataLatestBytes(ByteBuffer.wrap(b), size);
    }

    private static void writeDataRecord(DataOutput out, IDataLatest rec) throws IOException {
        int size = rec.size();
        // The length goes first so the reader can size its byte array before readFully.
        out.writeInt(size);
        byte[] b = new byte[size];
        rec.to_buffer(ByteBuffer.wrap(b));
        out.write(b);
    }

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }

    public Collection<DataLatestBytes> getData() {
        return CollectionUtils.getNonEmptyCollection(data);
    }

    @Override
    public int id() {
        return descriptor.hasRace() ? 5 : 1;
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
        if (data != null) {
            for (IDataLatest d : data) {
                writeDataRecord(out, d);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LatestDataBlock)) {
            return false;
        }
        LatestDataBlock that = (LatestDataBlock) obj;
        return
                descriptor.equals(that.descriptor)
                && Comparators.equalObjects(data, that.data);
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
