package com.cydanex.utils.sortedset;

/**
 * An iterator that moves both ways.
 */
public interface IDoubleIterator<T>
{
    public void next();
    public void prev();
    public T get();
}
