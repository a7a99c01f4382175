package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;

import java.nio.ByteBuffer;

/**
 * A UTC time in milliseconds: 0 asks the server for its time, the reply carries it.
 */
public class UTCTime implements IRecord
{
    private static final int ID = 0x06000000;

    private final long time;

    public UTCTime(long time)
    {
        this.time = time;
    }

    public UTCTime(ByteBuffer buffer)
    {
        this(buffer.getLong());
    }

    public long getTime()
    {
        return time;
    }

    @Override
    public RecordInfo getHeader()
    {
        return new RecordInfo(ID, 8);
    }

    @Override
    public void toBuffer(ByteBuffer buffer)
    {
        buffer.putLong(time);
    }
}
