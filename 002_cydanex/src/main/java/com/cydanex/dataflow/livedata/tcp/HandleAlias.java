/*
 * Record that binds an int handle to a TypeDescriptor, written as the four handle bytes followed
 * by the descriptor's own encoding, under a fixed id and a fixed size of 40.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class HandleAlias implements IRecord
{
   public HandleAlias(int handle, TypeDescriptor descriptor)
   {
       this.handle = handle;
       this.descriptor = descriptor;
   }

   public HandleAlias(ByteBuffer buffer)
   {
       handle = buffer.getInt();
       descriptor = new TypeDescriptor(buffer);
   }

   @Override
   public RecordInfo getHeader()
   {
       // The size is a constant and is not computed from the fields, so a change to the
       // TypeDescriptor encoding also needs this number changed.
       return new RecordInfo(50331648, 40);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
       buffer.putInt(handle);
       descriptor.toBuffer(buffer);
   }

   public int getHandle() { return handle; }
   public TypeDescriptor getTypeDescriptor() { return descriptor; }

// Private

   private final int handle;
   private final TypeDescriptor descriptor;

}
