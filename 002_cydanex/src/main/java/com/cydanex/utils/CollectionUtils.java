package com.cydanex.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils
{
    /**
     * Gives an empty collection for null, otherwise c itself.
     */
    public static <T> Collection<T> getNonEmptyCollection(Collection<T> c)
    {
        return c == null ? Collections.<T>emptyList() : c;
    }

    /**
     * Gives an empty list for null, otherwise l itself.
     */
    public static <T> List<T> getNonEmptyList(List<T> l)
    {
        return l == null ? Collections.<T>emptyList() : l;
    }

    /**
     * Sorts l in place and drops every element that compares equal to the one before it.
     */
    public static <T> void sortUnique(List<T> l, Comparator<? super T> comparator)
    {
        l.sort(comparator);
        T previous = null;
        for (Iterator<T> it = l.iterator(); it.hasNext(); )
        {
            T item = it.next();
            if (previous != null && comparator.compare(previous, item) == 0)
                it.remove();
            else
                previous = item;
        }
    }
}
