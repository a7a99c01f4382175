package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;

/**
 * Hears how the subscriptions of a live data server change.
 */
public interface ISubscriptionInfo
{
    /**
     * The descriptor got its first subscriber.
     */
    public void someSubscriptions(TypeDescriptor d);
    /**
     * The descriptor lost its last subscriber.
     */
    public void noSubscriptions(TypeDescriptor d);
    public void addedSubscription(TypeDescriptor d, int totalCount);
    public void removedSubscription(TypeDescriptor d, int totalCount);
}
