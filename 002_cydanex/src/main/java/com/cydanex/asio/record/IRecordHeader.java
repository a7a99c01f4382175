package com.cydanex.asio.record;

import java.nio.ByteBuffer;

public interface IRecordHeader
{
    /**
     * The size of the body that follows the header.
     */
    int getRecordSize();

    /**
     * Writes the header.
     */
    void toBuffer(ByteBuffer buffer);
}
