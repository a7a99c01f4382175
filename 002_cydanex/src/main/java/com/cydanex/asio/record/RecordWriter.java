package com.cydanex.asio.record;

import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.List;

public class RecordWriter
{
    /**
     * Header and body of the record in a new heap buffer, at position 0 and ready to write.
     */
    public static ByteBuffer allocate_and_encode(IRecord record)
    {
        return allocate_and_encode(List.of(record));
    }

    /**
     * Header and body of each record, one after the other, in a new heap buffer at position 0.
     */
    public static ByteBuffer allocate_and_encode(List<IRecord> records)
    {
        IRecordHeader[] headers = new IRecordHeader[records.size()];
        int size = 0;
        for (int i = 0; i < headers.length; i++)
        {
            headers[i] = records.get(i).getHeader();
            size += RecordInfo.SIZE + headers[i].getRecordSize();
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        for (int i = 0; i < headers.length; i++)
        {
            headers[i].toBuffer(buffer);
            records.get(i).toBuffer(buffer);
        }
        buffer.flip();
        return buffer;
    }
}
