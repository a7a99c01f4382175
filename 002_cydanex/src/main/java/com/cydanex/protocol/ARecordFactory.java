package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;

import java.nio.ByteBuffer;

/**
 * A factory of records with a RecordInfo header; subclasses decode the bodies in fromBuffer.
 */
public abstract class ARecordFactory implements IRecordFactory
{
    /**
     * @return the record, or null for an id this factory does not know
     */
    public abstract IRecord fromBuffer(RecordInfo header, ByteBuffer buffer);

    @Override
    public int getHeaderSize()
    {
        return RecordInfo.SIZE;
    }

    @Override
    public IRecord readRecord(RecordInfo header, ByteBuffer buffer)
    {
        return fromBuffer(header, buffer);
    }
}
