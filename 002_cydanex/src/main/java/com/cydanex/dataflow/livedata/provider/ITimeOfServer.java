package com.cydanex.dataflow.livedata.provider;

/**
 * Receives the time of the server in ms, with its uncertainty in ms.
 */
public interface ITimeOfServer
{
    public void gotTimeOfServer(long time, long uncertainty);
}
