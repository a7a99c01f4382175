/*
 * Record carrying a data block for a handle. The handle is kept in the header id, 0x12000000 with
 * the handle ORed in, and the body holds only the bytes.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Protocol;

import java.nio.ByteBuffer;

public class HandleWithData implements IRecord
{
   public HandleWithData(int handle, byte[] bytes)
   {
       this.handle = handle;
       this.bytes = bytes;
   }

   public HandleWithData(RecordInfo header, ByteBuffer buffer)
   {
       // The handle is recovered from the header through Protocol.getType, and the whole record
       // size is data because nothing precedes it in the body.
       this(Protocol.getType(header),
            Helpers.getBytes(buffer, header.getRecordSize()));
   }

   @Override
   public RecordInfo getHeader()
   {
       return new RecordInfo(0x12000000 | handle, bytes.length);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
        buffer.put(bytes);
   }

   public int getHandle()
   {
       return handle;
   }

   public byte[] getBytes()
   {
       return bytes;
   }

// Private

   private final int handle;
   private final byte[] bytes;

}
