package com.cydanex.asio.record;

import java.nio.ByteBuffer;

/**
 * A record on the wire: a header, then a body of the header's record size.
 */
public interface IRecord
{
    IRecordHeader getHeader();

    /**
     * Writes the body.
     */
    void toBuffer(ByteBuffer buffer);
}
