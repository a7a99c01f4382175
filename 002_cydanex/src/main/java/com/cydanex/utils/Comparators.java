/*
 * Static helpers that compare two values with nulls handled explicitly; none keeps any state.
 */
package com.cydanex.utils;

import java.util.UUID;

/**
 * Null-safe comparisons.
 */
public class Comparators
{
    public static boolean equalObjects(Object a, Object b)
    {
        // Two nulls are equal; a non-null a decides through its own equals.
        return a == null ? b == null : a.equals(b);
    }

    public static int compareLongs(long a, long b)
    {
        return Long.compare(a, b);
    }

    /**
     * Null sorts before every UUID.
     */
    public static int compareUUIDs(UUID a, UUID b)
    {
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }
}
