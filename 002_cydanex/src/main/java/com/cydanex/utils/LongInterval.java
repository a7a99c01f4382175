package com.cydanex.utils;

/**
 * Inclusive range of longs from first to last, the long counterpart of IntInterval. Unbounded
 * ends are Long.MIN_VALUE and Long.MAX_VALUE.
 */
public class LongInterval
{
    private final long first;
    private final long last;

    public LongInterval(long first, long last)
    {
        this.first = first;
        this.last = last;
    }

    public long getFirst() { return first; }
    public long getLast() { return last; }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LongInterval))
            return false;
        LongInterval li = (LongInterval)obj;
        return first == li.first && last == li.last;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(79 * first + last);
    }

    @Override
    public String toString()
    {
        return "(" + first + "," + last + ")";
    }
}
