/*
 * Record carrying one flag, whether the link to the data source is up, encoded as a two-byte
 * short: 1 for connected, 0 otherwise.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class ConnectionStatus implements IRecord
{
    public ConnectionStatus(boolean connectedToDataSource)
    {
        this.connectedToDataSource = connectedToDataSource;
    }

    public ConnectionStatus(ByteBuffer buffer)
    {
        // Any nonzero short decodes as connected, so 1 and 5 both give true.
        this(buffer.getShort() != 0);
    }

   public boolean getConnectedToDataSource()
   {
        return connectedToDataSource;
   }

   @Override
   public IRecordHeader getHeader()
   {
       return new RecordInfo(LiveDataProviderTCP.idConnectionStatus, 2);
   }

   @Override
   public void toBuffer(ByteBuffer buffer)
   {
       buffer.putShort((short) (connectedToDataSource ? 1 : 0));
   }

// Private

   private final boolean connectedToDataSource;

}
