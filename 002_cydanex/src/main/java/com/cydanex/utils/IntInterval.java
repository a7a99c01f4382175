/*
 * Immutable closed int range whose ends are kept as given, with no check that first does not
 * exceed last. Integer.MIN_VALUE and MAX_VALUE mark unbounded ends.
 */
package com.cydanex.utils;

public class IntInterval
{
    public static final int minusInfinity = Integer.MIN_VALUE;
    public static final int plusInfinity = Integer.MAX_VALUE;
    private final int first;
    private final int last;
    public IntInterval(int first, int last)
    {
        this.first = first;
        this.last = last;
    }
    public int getFirst() { return first; }
    public int getLast() { return last; }
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof IntInterval)
        {
            IntInterval si = (IntInterval)obj;
            return this.first == si.first && this.last == si.last;
        }
        return false;
    }
    @Override
    public int hashCode()
    {
        return 79 * this.first + this.last;
    }
    private static String formatInt(int v)
    {
        return v == minusInfinity ? "-inf" : (v == plusInfinity ? "inf" : Integer.toString(v));
    }
    /**
     * Formats as "(first,last)" with unbounded ends shown as -inf or inf; for example,
     * format(Integer.MIN_VALUE, 5) gives "(-inf,5)".
     */
    public static String format(int first, int last)
    {
        return "(" + formatInt(first) + "," + formatInt(last) + ")";
    }
    @Override
    public String toString()
    {
        return format(first, last);
    }
}
