/*
 * Subscribe or unsubscribe request for one TypeDescriptor, encoded as the event UUID, the race
 * UUID, an int type and a short flag. A descriptor without a race is written with a null race.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.UUID;

public class LiveDataRequest implements IRecord
{
   public LiveDataRequest(TypeDescriptor descriptor, boolean subscribe)
   {
       this.descriptor = descriptor;
       this.subscribe = subscribe;
   }

   public LiveDataRequest(ByteBuffer buffer)
   {
       UUID event = Helpers.getUUID(buffer);
       UUID race  = Helpers.getUUID(buffer);
       int type = buffer.getInt();
       // A null race from Helpers.getUUID selects the descriptor without a race, which mirrors how
       // toBuffer writes one.
       descriptor = race==null ? new TypeDescriptor(event, type)
                               : new TypeDescriptor(event, race, type);
       // Any nonzero short means subscribe; toBuffer writes only 1 or 0.
       subscribe = buffer.getShort() != 0;
   }

   @Override
   public RecordInfo getHeader()
   {
       // 2*16 + 4 + 2 = 38 bytes: two UUIDs, the type int and the flag short.
       return new RecordInfo(LiveDataProviderTCP.idLiveDataRequest, 2*16 + 4 + 2);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
        Helpers.putUUID(buffer, descriptor.getEvent());
        Helpers.putUUID(buffer, descriptor.hasRace() ? descriptor.getRace() : null);
        buffer.putInt(descriptor.getType());
        buffer.putShort((short) (subscribe ? 1 : 0));
   }

   public TypeDescriptor getDescriptor()
   {
       return descriptor;
   }

   public boolean subscribe()
   {
       return subscribe;
   }

   @Override
   public String toString()
   {
       return (subscribe ? "Subscribe to " : "Unsubscribe from ") + descriptor;
   }

// Private

   private final TypeDescriptor descriptor;
   private final boolean subscribe;

}
