package com.cydanex.utils;

import java.util.Arrays;

/**
 * Immutable set of longs held as sorted, disjoint, non-adjacent inclusive pairs, the long
 * counterpart of IntIntervals: {1,3, 7,9} means 1..3 and 7..9.
 */
public class LongIntervals
{
    public static final LongIntervals empty = new LongIntervals(new long[0]);
    private final long[] vals;

    private LongIntervals(long[] vals)
    {
        this.vals = vals;
    }

    /**
     * A reversed range (first > last) gives an empty set.
     */
    public LongIntervals(long first, long last)
    {
        this(first <= last ? new long[]{first, last} : new long[0]);
    }

    public LongIntervals(LongInterval li)
    {
        this(li.getFirst(), li.getLast());
    }

    public boolean isEmpty()
    {
        return vals.length == 0;
    }

    public LongInterval peekHead()
    {
        return isEmpty() ? null : new LongInterval(vals[0], vals[1]);
    }

    public LongInterval peekTail()
    {
        return isEmpty() ? null : new LongInterval(vals[vals.length-2], vals[vals.length-1]);
    }

    public boolean contains(long v)
    {
        return enclosing(v) != null;
    }

    /**
     * The interval that holds v, or null when v lies in none.
     */
    public LongInterval enclosing(long v)
    {
        for (int i=0; i<vals.length; i+=2)
            if (v >= vals[i] && v <= vals[i+1])
                return new LongInterval(vals[i], vals[i+1]);
        return null;
    }

    /**
     * a UNION b; adjacent intervals merge, so (1,3) and (4,6) give (1,6).
     */
    public static LongIntervals union(LongIntervals a, LongIntervals b)
    {
        if (b.isEmpty())
            return a;
        if (a.isEmpty())
            return b;
        long[] res = new long[a.vals.length + b.vals.length];
        int i = 0, j = 0, k = 0;
        while (i < a.vals.length || j < b.vals.length)
        {
            long[] next;
            int n;
            if (j == b.vals.length || (i < a.vals.length && a.vals[i] < b.vals[j]))
            {
                next = a.vals;
                n = i;
                i += 2;
            }
            else
            {
                next = b.vals;
                n = j;
                j += 2;
            }
            // res[k-1] + 1 is not taken at Long.MAX_VALUE, where it would overflow.
            if (k > 0 && (res[k-1] == Long.MAX_VALUE || next[n] <= res[k-1] + 1))
                res[k-1] = Math.max(res[k-1], next[n+1]);
            else
            {
                res[k++] = next[n];
                res[k++] = next[n+1];
            }
        }
        return new LongIntervals(Arrays.copyOf(res, k));
    }

    /**
     * a MINUS b
     */
    public static LongIntervals subtract(LongIntervals a, LongIntervals b)
    {
        if (a.isEmpty() || b.isEmpty())
            return a;
        long[] res = new long[a.vals.length + b.vals.length];
        int k = 0;
        for (int i=0; i<a.vals.length; i+=2)
        {
            long s = a.vals[i];
            long t = a.vals[i+1];
            // Each b interval that overlaps (s,t) cuts off what lies before it, and s moves past
            // it; v < t there, so v + 1 cannot overflow.
            boolean rest = true;
            for (int j=0; j<b.vals.length; j+=2)
            {
                long u = b.vals[j];
                long v = b.vals[j+1];
                if (v < s || u > t)
                    continue;
                if (u > s)
                {
                    res[k++] = s;
                    res[k++] = u - 1;
                }
                if (v >= t)
                {
                    rest = false;
                    break;
                }
                s = v + 1;
            }
            if (rest)
            {
                res[k++] = s;
                res[k++] = t;
            }
        }
        return new LongIntervals(Arrays.copyOf(res, k));
    }
}
