package com.cydanex.utils.priorityqueue;

/**
 * An element of a PriorityQueue, ordered by its compareTo: the smallest comes out first.
 */
public abstract class PriorityQueueObject<T> implements Comparable<T>
{
}
