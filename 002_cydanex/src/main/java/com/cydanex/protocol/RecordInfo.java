/*
 * Holds a record's id and body size, and writes or reads them as the fixed header that comes
 * before every record body.
 */
package com.cydanex.protocol;

import com.cydanex.asio.record.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * The 8-byte record header: the int id, then the int size of the body, big-endian.
 */
public class RecordInfo implements IRecordHeader
{
    public static final int SIZE = 8;

    private final int id;
    private final int recordSize;

    public RecordInfo(int id, int recordSize)
    {
        this.id = id;
        this.recordSize = recordSize;
    }

    public RecordInfo(ByteBuffer buffer)
    {
        // Reads the id before the size, advancing the buffer by SIZE bytes, in the order toBuffer
        // writes them.
        this(buffer.getInt(), buffer.getInt());
    }

    public int getID()
    {
        return id;
    }

    @Override
    public int getRecordSize()
    {
        return recordSize;
    }

    @Override
    public void toBuffer(ByteBuffer buffer)
    {
        buffer.putInt(id);
        buffer.putInt(recordSize);
    }

    @Override
    public String toString()
    {
        return String.format("record 0x%08x (%d bytes)", id, recordSize);
    }
}
