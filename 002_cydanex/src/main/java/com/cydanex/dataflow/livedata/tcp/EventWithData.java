/*
 * Record that pairs an event UUID and a type with a raw data block. The UUID takes 16 bytes, so
 * decoding reads it first and treats the rest of the record as data. Encoding writes the UUID and
 * then the bytes. The header carries the type with the 0x11000000 bit set.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.Protocol;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class EventWithData implements IRecord
{
   public EventWithData(UUID event, int type, byte[] bytes)
   {
       this.event = event;
       this.type = type;
       this.bytes = bytes;
   }

   public EventWithData(RecordInfo header, ByteBuffer buffer)
   {
       // With a record size of 40, the data block is 40 - 16 = 24 bytes.
       this(Helpers.getUUID(buffer),
            Protocol.getType(header),
            Helpers.getBytes(buffer, header.getRecordSize() - 16));
   }

   @Override
   public RecordInfo getHeader()
   {
       // Type 0x32 gives id 0x11000032; the size is the 16 UUID bytes plus the data length.
       return new RecordInfo(0x11000000 | type, 16 + bytes.length);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
        Helpers.putUUID(buffer, event);
        buffer.put(bytes);
   }

   public int getType()
   {
       return type;
   }

   public UUID getEvent()
   {
        return event;
   }

   public byte[] getBytes()
   {
       return bytes;
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == null || !(other instanceof EventWithData))
          return false;
      EventWithData that = (EventWithData) other;
      // Both reference fields are compared null-safely, and bytes by content, which matches
      // Arrays.hashCode in hashCode so equal records hash alike.
      return this.type == that.type &&
             (this.event == that.event || (this.event != null && this.event.equals(that.event))) &&
             (this.bytes == that.bytes || (this.bytes != null && Arrays.equals(this.bytes, that.bytes)));
   }

   @Override
   public int hashCode()
   {
      int hash = 7;
      hash = 11 * hash + this.type;
      hash = 11 * hash + (this.event != null ? this.event.hashCode() : 0);
      hash = 11 * hash + Arrays.hashCode(this.bytes);
      return hash;
   }

// Private

   private final int type;
   private final UUID event;
   private final byte[] bytes;

}
