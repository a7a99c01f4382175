/*
 * Tracks, per descriptor, the subscribed objects and a handle, and reports every change to the
 * registered infos. An entry exists only while it holds at least one object: the first object
 * creates it with a fresh handle and a someSubscriptions call, the last removal deletes it with
 * noSubscriptions. It holds no lock of its own.
 */
package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The subscriptions of a live data server: per descriptor, a handle unique within this table and
 * the subscribed objects. Registered ISubscriptionInfos hear every change.
 */
public class Subscriptions<T>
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

    public static class Entry<T>
    {
        public final int handle;
        /**
         * A LinkedHashSet keeps the order objects were added and holds each object once.
         */
        public final Collection<T> objects = new LinkedHashSet<T>();

        Entry(int handle)
        {
            this.handle = handle;
        }
    }

    private final Map<TypeDescriptor, Entry<T>> entries = new HashMap<TypeDescriptor, Entry<T>>();
    private final List<ISubscriptionInfo> infos = new LinkedList<ISubscriptionInfo>();
    /**
     * Pre-incremented, so the first handle is 1; a descriptor whose entry was deleted and added
     * again gets a new handle.
     */
    private int handle_counter = 0;

    /**
     * @return the handle of the descriptor's entry
     */
    public int addObject(TypeDescriptor descriptor, T object) throws AlreadySet
    {
        Entry<T> entry = entries.get(descriptor);
        if (entry == null)
        {
            entry = new Entry<T>(++handle_counter);
            entries.put(descriptor, entry);
            for (ISubscriptionInfo info : infos)
                info.someSubscriptions(descriptor);
        }
        else if (entry.objects.contains(object))
            throw new AlreadySet(descriptor);
        // The count sent includes the new object, so the first object gives someSubscriptions(d)
        // then addedSubscription(d, 1).
        entry.objects.add(object);
        for (ISubscriptionInfo info : infos)
            info.addedSubscription(descriptor, entry.objects.size());
        return entry.handle;
    }

    public void removeObject(TypeDescriptor descriptor, T object) throws NotSet
    {
        Entry<T> entry = entries.get(descriptor);
        if (entry == null || !entry.objects.contains(object))
            throw new NotSet(descriptor);
        remove(descriptor, entry, object);
    }

    /**
     * Takes the object out of every subscription it has.
     */
    public void removeAll(T object)
    {
        // Works on a copy, because remove can delete map entries during the loop.
        for (Map.Entry<TypeDescriptor, Entry<T>> e : new ArrayList<Map.Entry<TypeDescriptor, Entry<T>>>(entries.entrySet()))
            if (e.getValue().objects.contains(object))
                remove(e.getKey(), e.getValue(), object);
    }

    private void remove(TypeDescriptor descriptor, Entry<T> entry, T object)
    {
        entry.objects.remove(object);
        // Sent with the count after removal and before any noSubscriptions, so the last object
        // gives removedSubscription(d, 0) then noSubscriptions(d).
        for (ISubscriptionInfo info : infos)
            info.removedSubscription(descriptor, entry.objects.size());
        if (entry.objects.isEmpty())
        {
            entries.remove(descriptor);
            for (ISubscriptionInfo info : infos)
                info.noSubscriptions(descriptor);
        }
    }

    /**
     * The entry of the descriptor, or null when it has no subscribers.
     */
    public Entry<T> getObjects(TypeDescriptor descriptor)
    {
        return entries.get(descriptor);
    }

    /**
     * A new info hears someSubscriptions for every descriptor that already has subscribers.
     */
    public void addSubscriptionInfo(ISubscriptionInfo info)
    {
        infos.add(info);
        // Iterates a copy of the keys, so an info that changes subscriptions in its callback does
        // not break the loop.
        for (TypeDescriptor descriptor : new ArrayList<TypeDescriptor>(entries.keySet()))
            info.someSubscriptions(descriptor);
    }

    public void removeSubscriptionInfo(ISubscriptionInfo info)
    {
        // The removed info hears no further changes; no noSubscriptions calls are sent to it for
        // the entries still present.
        infos.remove(info);
    }
}
