/*
 * Checks that SortedSetSimple stores a repeated value once, and how getFloor's iterator behaves.
 * The iterator lands on the greatest value not above the key, or on a null head when the key is
 * below every value. prev and next move in order, and stepping past the largest value gives null.
 */
package com.cydanex.utils.sortedset;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class SortedSetSimpleTest
{
    @Test
    void getFloor()
    {
        SortedSetSimple<Integer> set = new SortedSetSimple<>(Comparator.naturalOrder());
        for (int v : new int[]{30, 10, 20, 10})
            set.add(v);
        // The head prints as null, and 10, added twice, appears once.
        assertEquals("(null,10,20,30)", set.toString());
        assertEquals(20, set.getFloor(25).get());
        assertEquals(30, set.getFloor(99).get());
        // Below every value the iterator sits on the head, whose next is the smallest.
        IDoubleIterator<Integer> it = set.getFloor(5);
        assertNull(it.get());
        it.next();
        assertEquals(10, it.get());
        it = set.getFloor(20);
        assertEquals(20, it.get());
        it.prev();
        assertEquals(10, it.get());
        it.next();
        it.next();
        assertEquals(30, it.get());
        // Stepping past 30, the largest value, gives null.
        it.next();
        assertNull(it.get());
    }
}
