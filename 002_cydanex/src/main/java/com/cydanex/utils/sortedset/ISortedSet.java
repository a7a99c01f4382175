package com.cydanex.utils.sortedset;

public interface ISortedSet<T>
{
    public void add(T item);
    /**
     * An iterator on the greatest item not above item.
     */
    public IDoubleIterator<T> getFloor(T item);
}
