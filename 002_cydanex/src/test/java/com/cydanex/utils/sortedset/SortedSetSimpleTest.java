package com.cydanex.utils.sortedset;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

class SortedSetSimpleTest
{
    /**
     * get() is not part of IDoubleIterator, so it is reached on the iterator's own class.
     */
    private static Object get(IDoubleIterator<Integer> it) throws Exception
    {
        Method m = it.getClass().getMethod("get");
        m.setAccessible(true);
        return m.invoke(it);
    }

    @Test
    void getFloor() throws Exception
    {
        SortedSetSimple<Integer> set = new SortedSetSimple<>(Comparator.naturalOrder());
        for (int v : new int[]{30, 10, 20, 10})
            set.add(v);
        assertEquals("(null,10,20,30)", set.toString());
        assertEquals(20, get(set.getFloor(25)));
        assertEquals(30, get(set.getFloor(99)));
        // Below every value the iterator sits on the head, whose next is the smallest.
        IDoubleIterator<Integer> it = set.getFloor(5);
        assertNull(get(it));
        it.next();
        assertEquals(10, get(it));
        it = set.getFloor(20);
        assertEquals(20, get(it));
        it.prev();
        assertEquals(10, get(it));
        it.next();
        it.next();
        assertEquals(30, get(it));
        it.next();
        assertNull(get(it));
    }
}
