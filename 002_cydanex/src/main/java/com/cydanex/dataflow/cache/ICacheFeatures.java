package com.cydanex.dataflow.cache;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Tells, per descriptor, which data the cache keeps.
 */
public interface ICacheFeatures
{
    /**
     * Live data of the descriptor is kept.
     */
    public boolean liveToCache(TypeDescriptor descriptor);
    /**
     * Stored answers for the descriptor are kept.
     */
    public boolean storedToCache(TypeDescriptor descriptor);
}
