/*
 * Maps each descriptor to a single listener, rejecting a second subscribe or an unmatched
 * unsubscribe with checked exceptions. It holds no lock of its own.
 */
package com.cydanex.dataflow.livedata.provider;

import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The subscriptions of a live data provider: one listener per descriptor.
 */
public class Subscriptions
{
    public static class AlreadySet extends Exception
    {
        public AlreadySet(TypeDescriptor descriptor)
        {
            super("Already subscribed to " + descriptor);
        }
    }

    public static class NotSet extends Exception
    {
        public NotSet(TypeDescriptor descriptor)
        {
            super("Not subscribed to " + descriptor);
        }
    }

    private final Map<TypeDescriptor, ILiveDataListener> listeners = new HashMap<TypeDescriptor, ILiveDataListener>();

    public void setListener(TypeDescriptor descriptor, ILiveDataListener listener) throws AlreadySet
    {
        // Checked before put, so a second listener never silently replaces the first.
        if (listeners.containsKey(descriptor))
            throw new AlreadySet(descriptor);
        listeners.put(descriptor, listener);
    }

    public void clearListener(TypeDescriptor descriptor) throws NotSet
    {
        // A null from remove means there was no entry, which is reported as NotSet.
        if (listeners.remove(descriptor) == null)
            throw new NotSet(descriptor);
    }

    /**
     * Null when the descriptor is not subscribed.
     */
    public ILiveDataListener getListener(TypeDescriptor descriptor)
    {
        return listeners.get(descriptor);
    }

    public Collection<TypeDescriptor> getSubscriptions()
    {
        // A live view of the keys: it follows later changes, and changing the map while iterating
        // it throws ConcurrentModificationException.
        return listeners.keySet();
    }

    public boolean isEmpty()
    {
        return listeners.isEmpty();
    }

    public void clear()
    {
        listeners.clear();
    }
}
