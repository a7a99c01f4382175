/*
 * Lets a client subscribe one listener per descriptor, follow the connection through connection
 * listeners and ask the server's time by callback.
 */
package com.cydanex.dataflow.livedata.provider;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * A source of live data: one listener per subscribed descriptor.
 */
public interface ILiveDataProvider
{
    public String getIdentifier();
    public void getTimeOfServer(ITimeOfServer callback);
    public void addConnectionListener(IConnectionListener listener);
    public void removeConnectionListener(IConnectionListener listener);
    public void subscribe(TypeDescriptor descriptor, ILiveDataListener listener);
    public void unsubscribe(TypeDescriptor descriptor);
}
