package com.cydanex.utils;

import java.util.Arrays;

/**
 * Immutable set of integers held as sorted, disjoint, inclusive pairs in vals, e.g. {1,3, 7,9}
 * means 1..3 and 7..9. Only the first size entries are meaningful; vals may be longer, or null
 * when size is 0.
 */
public class IntIntervals
{
    /**
     * Shared empty set with a null vals, so every method must check size before touching vals.
     */
    public static final IntIntervals empty = new IntIntervals(null, 0);
    public static final IntIntervals all = new IntIntervals(IntInterval.minusInfinity, IntInterval.plusInfinity);
    private final int[] vals;
    private final int size; // number of used entries in vals (two per interval)

    private IntIntervals(int[] vals, int size) {
        this.vals = vals;
        this.size = size;
    }

    public IntIntervals(int first, int last) {
        // A reversed range (first > last) gives an empty set.
        this(first <= last ? new int[]{first, last} : null, first <= last ? 2 : 0);
    }

    public IntIntervals(IntInterval s) {
        this(s.getFirst(), s.getLast());
    }
    
    public boolean isEmpty()
    {
        return size == 0;
    }
    
    public int[] asArray()
    {
        // Returns a copy of the used entries, or null rather than an empty array when there are no
        // intervals.
        return size == 0 ? null : Arrays.copyOf(vals, size);
    }
    
    public int count()
    {
        return size / 2;
    }

    public int totalWidth()
    {
        int w = 0;
        // Widths are inclusive: (3,5) counts 3.
        for (int i=0; i<size; i+=2)
            w += vals[i+1] - vals[i] + 1;
        return w;
    }

    public boolean contains(int v)
    {
        // Walks pair by pair; a break at an even i means v fell before interval i/2, at an odd i
        // that v is inside it. With {3,5, 9,9}: v=4 stops at i=1 (true), v=7 stops at i=2 (false).
        int i=0;
        for (; i!=size; i++)
        {
            if (v < vals[i])
                break;
            i++;
            if (v <= vals[i])
                break;
        }
        return i % 2 != 0; // it was inside a valid interval (if i is odd) rather than one of the gaps (if i is even)
    }

    /**
     * The interval that holds v, or null when v lies in none.
     */
    public IntInterval enclosing(int v)
    {
        for (int i=0; i<size; i+=2)
            if (v >= vals[i] && v <= vals[i+1])
                return new IntInterval(vals[i], vals[i+1]);
        return null;
    }

    public IntInterval peekHead()
    {
        return isEmpty() ? null : new IntInterval(vals[0], vals[1]);
    }
    public IntInterval peekTail()
    {
        return isEmpty() ? null : new IntInterval(vals[size-2], vals[size-1]);
    }

    /**
     * a UNION b
     */
    public static IntIntervals union(IntIntervals a, IntIntervals b)
    {
        // When one side is empty the other instance itself is returned, which works because
        // instances never change.
        if (b.size == 0)
            return a;
        if (a.size == 0)
            return b;

        // s > t (0 > -1) marks that no interval has been started yet.
        int s = 0; // start of current interval to be formed
        int t = -1; // end of current interval to be formed
        int i = 0; // current pos in a
        int j = 0; // current pos in b
        int k = 0; // current pos in nvs
        // max number of intervals in result is total number in a and b
        int[] nvs = new int[a.size + b.size];

        // Stopping once t reaches plusInfinity keeps t + 1 below from overflowing; anything left
        // is already covered.
        while ((i < a.size || j < b.size) && t != IntInterval.plusInfinity)
        {
            int u, v; // the next interval
            // next interval is either from a or b (b if they have a common start point)
            if (j == b.size || (i < a.size && a.vals[i] < b.vals[j]))
            {
                u = a.vals[i];
                v = a.vals[i+1];
                i += 2;
            } else
            {
                u = b.vals[j];
                v = b.vals[j+1];
                j += 2;
            }
            // Adjacent intervals merge: (1,3) then (4,6) give (1,6), because 4 is not greater than
            // 3 + 1.
            if (s > t)
            {
                // first time through loop
                s = u;
                t = v;
            } else
            if (u > t + 1)
            {
                // we now know current interval can't be extended any further
                // so write to nvs and start a new current interval (u,v)
                nvs[k++] = s;
                nvs[k++] = t;
                s = u;
                t = v;
            } else
            if (v >= t + 1)
            {
                // extend current interval to here
                t = v;
            }
            // else this (u,v) already included within current interval
        }
        // the pending interval is complete, write to nvs
        nvs[k++] = s;
        nvs[k++] = t;
        
        return new IntIntervals(nvs, k);
    }

    /**
     * a INTERSECT b
     */
    public static IntIntervals intersection(IntIntervals a, IntIntervals b)
    {
        if (a.size == 0 || b.size == 0)
            return empty;
        
        int i = 0; // current pos in a
        int j = 0; // current pos in b
        int k = 0; // current pos in nvs
        // max number of intervals in result is total number in a and b
        int[] nvs = new int[a.size + b.size];

        // Both inputs must be sorted and disjoint; the interval ending first is consumed, as it
        // cannot overlap anything later in the other set. Example a=(1,5), b=(3,8): emits (3,5)
        // and moves on in a.
        while (i < a.size && j < b.size)
        {
            // (s,t) will be the subinterval of these two intervals
            // that doesn't extend beyond the end of the other
            int s, t, u;
            if (a.vals[i+1] <= b.vals[j+1])
            {
                s = a.vals[i];
                t = a.vals[i+1];
                u = b.vals[j];
                i += 2; // will change a interval in the next iteration
            } else
            {
                s = b.vals[j];
                t = b.vals[j+1];
                u = a.vals[i];
                j += 2; // will change b interval in the next iteration
            }
            // if other interval starts (u) inside this one, insert the common part
            // NB if u is inside, then starts after (s) and ends before (t)
            if (u <= s)
            {
                nvs[k++] = s;
                nvs[k++] = t;
            } else
            if (u <= t)
            {
                nvs[k++] = u;
                nvs[k++] = t;
            }
            // else no common part
        }
        
        // With no overlap this is a non-null array with size 0; isEmpty and equals rely on size
        // alone.
        return new IntIntervals(nvs, k);
    }

    /**
     * a MINUS b
     */
    public static IntIntervals subtract(IntIntervals a, IntIntervals b)
    {
        if (a.size == 0)
            return empty;
        if (b.size == 0)
            return a;
        
        int i = 0; // current pos in a
        int j = 0; // current pos in b
        int k = 0; // current pos in nvs
        // max number of intervals in result is total number in a and b
        int[] nvs = new int[a.size + b.size];

        // (s,t) is the part of the current a interval not yet emitted or removed.
        int s = a.vals[i];
        int t = a.vals[i+1];
        i += 2; // start with next a interval
        while (true)
        {
            // (s,t) will be what remains after subtracting (u,v) whenever it can be
            if (j == b.size)
            {
                // no more subtractions, output (s,t) and all remaining a intervals
                nvs[k++] = s;
                nvs[k++] = t;
                while (i < a.size)
                {
                    nvs[k++] = a.vals[i++];
                    nvs[k++] = a.vals[i++];
                }
                break;
            }
            int u = b.vals[j];
            int v = b.vals[j+1];
            if (v < s)
            {
                // this subtraction doesn't overlap (s,t), so ignore it
                j += 2;
                continue;
            }
            if (v < t)
            {
                // this subtraction clips the base of (s,t)
                // (v+1,t) is what remains of (s,t) after this subtraction
                if (u > s)
                {
                    // output first part of (s,t)
                    nvs[k++] = s;
                    nvs[k++] = u - 1;
                }
                // v < t here, so v + 1 cannot overflow. Example a=(1,10), b=(3,4): emits (1,2) and
                // keeps (5,10).
                s = v+1;
                // next iteration used subsequent interval in b to clip it if necessary
                continue;
            }
            // else v >= t
            // this subtraction reaches past the end of (s,t)
            if (u > s)
            {
                // output first part of (s,t)
                // this subtraction removes the second part of (s,t)
                if (u <= t)
                    t = u - 1;
                nvs[k++] = s;
                nvs[k++] = t;
            }
            // this subtraction may remove the first part of the next a interval
            if (i != a.size)
            {
                s = a.vals[i];
                t = a.vals[i+1];
                i += 2;
                // j not incremented yet, so the next subtraction will be b[j] again
                continue;
            }
            // nothing left to subtract
            break;
        }

        return new IntIntervals(nvs, k);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof IntIntervals))
            return false;
        IntIntervals other = (IntIntervals)obj;
        if (this.size != other.size)
            return false;
        // Only used entries are compared, so spare capacity or a null array doesn't affect
        // equality.
        for (int i=0; i<size; i++)
            if (this.vals[i] != other.vals[i])
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // XOR over the same used entries as equals, keeping hashCode consistent with it.
        for (int i=0; i<size; i++)
            hash ^= vals[i];
        return hash;
    }

    @Override
    public String toString()
    {
        if (size == 0)
            return "()";
        String st = new String();
        for (int i=0;i + 1<size; i+=2)
        {
            if (!st.isEmpty())
                st += " ";
            st += IntInterval.format(vals[i], vals[i+1]);
        }
        return st;
    }

}
