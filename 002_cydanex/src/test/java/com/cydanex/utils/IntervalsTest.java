/*
 * Checks the set algebra of IntIntervals and LongIntervals: union, intersection, subtraction,
 * membership and enclosing lookup, including the integer limits. Sets are built by unioning pairs
 * of inclusive bounds one pair at a time. Int results are compared through toString. Long results
 * are compared through a string built by removing the head interval round by round.
 */
package com.cydanex.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntervalsTest
{
    /**
     * v is read as (lo, hi) pairs and must have an even length; because each pair is unioned into
     * the set, order does not matter, so ints(10,12, 1,3) gives (1,3) (10,12).
     */
    private static IntIntervals ints(int... v)
    {
        IntIntervals r = IntIntervals.empty;
        for (int i=0; i<v.length; i+=2)
            r = IntIntervals.union(r, new IntIntervals(v[i], v[i+1]));
        return r;
    }

    private static LongIntervals longs(long... v)
    {
        LongIntervals r = LongIntervals.empty;
        for (int i=0; i<v.length; i+=2)
            r = LongIntervals.union(r, new LongIntervals(v[i], v[i+1]));
        return r;
    }

    /**
     * Peels off the head interval each round, as SequenceTypeCache prints its time sets.
     */
    private static String str(LongIntervals x)
    {
        // Each round appends the lowest interval and subtracts it until nothing is left: for
        // (1,3)(10,12) it adds "(1,3)" and then "(10,12)".
        String s = "";
        while (!x.isEmpty())
        {
            LongInterval li = x.peekHead();
            s += li;
            x = LongIntervals.subtract(x, new LongIntervals(li));
        }
        return s;
    }

    @Test
    void intAlgebra()
    {
        IntIntervals a = ints(10,12, 1,3);
        assertEquals("(1,3) (10,12)", a.toString());
        // Adjacent intervals merge, a gap of one keeps them apart.
        assertEquals("(1,6) (10,12)", IntIntervals.union(a, new IntIntervals(4,6)).toString());
        assertEquals("(1,3) (5,5) (10,12)", IntIntervals.union(a, new IntIntervals(5,5)).toString());
        // (2,9) overlaps (1,3) and ends one below 10, so all three join into (1,12).
        assertEquals("(1,12)", IntIntervals.union(a, new IntIntervals(2,9)).toString());
        // Merging leaves spare room in the result; asArray gives only the used pairs.
        assertArrayEquals(new int[] {1,12}, IntIntervals.union(a, new IntIntervals(2,9)).asArray());
        // Intersecting with (2,11) cuts 1 off the low interval and 12 off the high one.
        assertEquals("(2,3) (10,11)", IntIntervals.intersection(a, ints(2,11)).toString());
        assertEquals(IntIntervals.empty, IntIntervals.intersection(a, ints(4,9)));
        // Removing 2 and 4..11 leaves the single points 1, 3 and 12.
        assertEquals("(1,1) (3,3) (12,12)", IntIntervals.subtract(a, ints(2,2, 4,11)).toString());
        assertEquals(IntIntervals.empty, IntIntervals.subtract(a, ints(0,20)));
        assertTrue(a.contains(1) && a.contains(3) && a.contains(11));
        assertFalse(a.contains(0) || a.contains(4) || a.contains(13));
        // enclosing gives the interval that holds the value, or null when the value is in a gap or
        // the set is empty.
        assertEquals(new IntInterval(10,12), a.enclosing(12));
        assertNull(a.enclosing(4));
        assertNull(IntIntervals.empty.enclosing(0));
        // A lower bound above the upper bound makes an empty set.
        assertTrue(new IntIntervals(5,4).isEmpty());
        // Unbounded ends join without overflow.
        assertEquals(IntIntervals.all, IntIntervals.union(ints(IntInterval.minusInfinity,0, 5,6),
            new IntIntervals(1, IntInterval.plusInfinity)));
        // Removing 0 from the full range splits it at 0, and the unbounded ends print as -inf and
        // inf.
        assertEquals("(-inf,-1) (1,inf)", IntIntervals.subtract(IntIntervals.all, ints(0,0)).toString());
    }

    @Test
    void longAlgebra()
    {
        LongIntervals a = longs(10,12, 1,3);
        assertEquals("(1,3)(10,12)", str(a));
        assertEquals("(1,6)(10,12)", str(LongIntervals.union(a, new LongIntervals(4,6))));
        assertEquals("(1,3)(5,5)(10,12)", str(LongIntervals.union(a, new LongIntervals(5,5))));
        assertEquals("(1,12)", str(LongIntervals.union(a, new LongIntervals(2,9))));
        assertEquals("(1,1)(3,3)(12,12)", str(LongIntervals.subtract(a, longs(2,2, 4,11))));
        assertTrue(LongIntervals.subtract(a, longs(0,20)).isEmpty());
        assertTrue(a.contains(1) && a.contains(3) && a.contains(11));
        assertFalse(a.contains(0) || a.contains(4) || a.contains(13));
        assertEquals(new LongInterval(10,12), a.enclosing(12));
        assertNull(a.enclosing(4));
        // peekHead gives the lowest interval and peekTail the highest.
        assertEquals(new LongInterval(1,3), a.peekHead());
        assertEquals(new LongInterval(10,12), a.peekTail());
        assertTrue(new LongIntervals(5,4).isEmpty());

        long min = Long.MIN_VALUE, max = Long.MAX_VALUE;
        // min..0 and 1..max are adjacent, so the union covers every long, absorbs 5..6, and
        // enclosing(0) returns the whole range.
        LongIntervals all = LongIntervals.union(longs(min,0, 5,6), new LongIntervals(1, max));
        assertEquals(new LongInterval(min, max), all.enclosing(0));
        // Removing max lowers the top bound to max - 1, while min stays in the set.
        LongIntervals holes = LongIntervals.subtract(all, longs(0,0, max,max));
        assertEquals("(" + min + ",-1)(1," + (max - 1) + ")", str(holes));
        assertTrue(holes.contains(min));
        assertFalse(holes.contains(max));
    }
}
