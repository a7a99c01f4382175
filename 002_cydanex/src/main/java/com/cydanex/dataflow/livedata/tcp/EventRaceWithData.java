/*
 * Record that pairs an EventRace and a type with a raw data block. Decoding reads the EventRace
 * first and takes the rest of the record as data. Encoding writes the EventRace and then the
 * bytes. The header carries the type with the 0x10000000 bit set.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.Protocol;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EventRaceWithData implements IRecord
{
   public EventRaceWithData(EventRace event_race, int type, byte[] bytes)
   {
       this.event_race = event_race;
       this.type = type;
       this.bytes = bytes;
   }

   public EventRaceWithData(RecordInfo header, ByteBuffer buffer)
   {
       // The data length is the record size minus EventRace.size, so a record size of 100 leaves
       // 100 - EventRace.size bytes of data.
       this(new EventRace(buffer),
            Protocol.getType(header),
            Helpers.getBytes(buffer, header.getRecordSize() - EventRace.size));
   }

   @Override
   public RecordInfo getHeader()
   {
       // Type 0x32 gives id 0x10000032; the size counts the EventRace bytes plus the data length.
       return new RecordInfo(0x10000000 | type, EventRace.size + bytes.length);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
        event_race.to_buffer(buffer);
        buffer.put(bytes);
   }

   public int getType()
   {
       return type;
   }

   public EventRace getEventRace()
   {
        return event_race;
   }

   public byte[] getBytes()
   {
       return bytes;
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == null || !(other instanceof EventRaceWithData))
          return false;
      EventRaceWithData that = (EventRaceWithData) other;
      // event_race and bytes are compared null-safely, and bytes by content with Arrays.equals, so
      // records decoded from identical buffers are equal and hash alike.
      return this.type == that.type &&
             (this.event_race == that.event_race || (this.event_race != null && this.event_race.equals(that.event_race))) &&
             (this.bytes == that.bytes || (this.bytes != null && Arrays.equals(this.bytes, that.bytes)));
   }

   @Override
   public int hashCode()
   {
      int hash = 7;
      hash = 31 * hash + this.type;
      hash = 31 * hash + this.event_race.hashCode();
      hash = 31 * hash + Arrays.hashCode(this.bytes);
      return hash;
   }

// Private

   private final int type;
   private final EventRace event_race;
   private final byte[] bytes;

}
