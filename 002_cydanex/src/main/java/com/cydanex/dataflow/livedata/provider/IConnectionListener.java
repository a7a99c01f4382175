package com.cydanex.dataflow.livedata.provider;

/**
 * Hears the connection state of a live data provider.
 */
public interface IConnectionListener
{
    public void connected();
    public void disconnected();
    public void connectError(String message);
}
