package com.cydanex.dataflow.livedata.provider;

/**
 * Receives the live data of one subscription, as the bytes of DataHelper.dataToBytes.
 */
public interface ILiveDataListener
{
    public void liveData(byte[] data);
}
