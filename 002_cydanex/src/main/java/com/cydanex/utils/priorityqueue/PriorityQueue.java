package com.cydanex.utils.priorityqueue;

/**
 * Queue that gives its smallest element first, and can re-place an element whose key changed.
 * Elements are found by identity.
 */
public class PriorityQueue<T extends PriorityQueueObject<T>>
{
    private final java.util.PriorityQueue<T> queue = new java.util.PriorityQueue<T>();

    public void add(T item)
    {
        queue.add(item);
    }

    public T poll()
    {
        return queue.poll();
    }

    public void remove(T item)
    {
        queue.remove(item);
    }

    /**
     * Called after item's key changed, so that it moves to its new place.
     */
    public void changed(T item)
    {
        if (queue.remove(item))
            queue.add(item);
    }

    public boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public int size()
    {
        return queue.size();
    }
}
