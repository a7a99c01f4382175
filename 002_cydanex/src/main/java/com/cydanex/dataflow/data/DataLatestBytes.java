package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One latest record: its identifier UUID, its long timestamp, then the payload. A null payload is
 * empty. The record id is 0.
 */
public class DataLatestBytes implements IDataLatest {
    private static final int header_size = 16 + 8;

    private final UUID identifier;
    private final long timestamp;
    private final byte[] bytes;

    public DataLatestBytes(UUID identifier, long timestamp, byte[] bytes) {
        this.identifier = identifier;
        this.timestamp = timestamp;
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /**
     * Reads the size bytes that to_buffer writes.
     */
    public DataLatestBytes(ByteBuffer buffer, int size) {
        identifier = Helpers.getUUID(buffer);
        timestamp = buffer.getLong();
        bytes = Helpers.getBytes(buffer, size - header_size);
    }

    public UUID getIdentifier() {
        return identifier;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int size() {
        return header_size + bytes.length;
    }

    @Override
    public int id() {
        return 0;
    }

    @Override
    public void to_buffer(ByteBuffer buffer) {
        Helpers.putUUID(buffer, identifier);
        buffer.putLong(timestamp);
        buffer.put(bytes);
    }
}
