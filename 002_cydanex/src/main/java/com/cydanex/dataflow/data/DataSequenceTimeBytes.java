package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;

import java.nio.ByteBuffer;

/**
 * One sequence record: its long sequence, its long time, then the payload. A null payload is
 * empty. The record id is 0.
 */
public class DataSequenceTimeBytes implements IDataSequenceTime {
    private static final int header_size = 8 + 8;

    private final long sequence;
    private final long time;
    private final byte[] bytes;

    public DataSequenceTimeBytes(long sequence, long time, byte[] bytes) {
        this.sequence = sequence;
        this.time = time;
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /**
     * Reads the size bytes that to_buffer writes.
     */
    public DataSequenceTimeBytes(ByteBuffer buffer, int size) {
        sequence = buffer.getLong();
        time = buffer.getLong();
        bytes = Helpers.getBytes(buffer, size - header_size);
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    public long getTime() {
        return time;
    }

    // The payload alone
    public byte[] getBytes() {
        return bytes;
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
        buffer.putLong(sequence);
        buffer.putLong(time);
        buffer.put(bytes);
    }
}
