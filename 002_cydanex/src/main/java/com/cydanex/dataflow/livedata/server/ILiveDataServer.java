/*
 * Takes data to send per descriptor, listeners of subscription changes, and the state of the
 * server's link to its data source.
 */
package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Serves live data to subscribed clients.
 */
public interface ILiveDataServer
{
    public void addSubscriptionInfo(ISubscriptionInfo info);
    public void send(TypeDescriptor descriptor, byte[] data);
    public void setConnectionStatus(boolean connectedToDataSource);
}
