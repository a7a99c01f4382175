package com.cydanex.utils;

/**
 * Immutable pair of two values, either of which may be null.
 */
public class Pair<A, B>
{
    private final A first;
    private final B second;

    private Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> make(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }

    public A first() { return first; }
    public B second() { return second; }
}
