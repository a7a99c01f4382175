package com.cydanex.asio.record;

import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Decodes records.
 */
public interface IRecordFactory
{
    int getHeaderSize();

    /**
     * Decodes the body in the buffer; null for an id the factory does not know.
     */
    IRecord readRecord(RecordInfo header, ByteBuffer buffer);
}
