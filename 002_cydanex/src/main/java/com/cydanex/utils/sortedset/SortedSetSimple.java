/*
 * Keeps a set of non-null values in comparator order as a circular doubly linked list closed by a
 * sentinel head node. add scans from the head for the first larger value and splices a new node in
 * front of it, ignoring values that compare equal. getFloor scans the same way and returns an
 * iterator placed on the last value not greater than the key. The iterator moves both ways and
 * passes through the sentinel, whose value is null.
 */
package com.cydanex.utils.sortedset;

import java.util.Comparator;

/**
 * warning: SortedSetSimple is not thread-safe
 */
public class SortedSetSimple<T> implements ISortedSet<T>
{
    /**
     * List node; prev and next are never null once linked into the ring.
     */
    private static class Item<T> {
        T value;
        Item<T> prev;
        Item<T> next;

        public Item(T value, Item<T> prev, Item<T> next)
        {
            this.value = value;
            this.prev = prev;
            this.next = next;
        }
    }

    /**
     * Cursor over the ring; get returns null while it rests on the sentinel.
     */
    private static class ItemIterator<T> implements IDoubleIterator<T> {
        private Item<T> item;

        ItemIterator(Item<T> item)
        {
            this.item = item;
        }

        public T get()
        {
            return item.value;
        }

        @Override
        public void next()
        {
            item = item.next;
        }

        @Override
        public void prev()
        {
            item = item.prev;
        }
    }

    private final Comparator<? super T> comparator;
    /**
     * Sentinel with a null value; the set is empty when head.next is head.
     */
    private final Item<T> head = new Item<>(null, null, null);

    public SortedSetSimple(Comparator<? super T> comparator)
    {
        this.comparator = comparator;
        // Closes the ring on the sentinel so that no link is ever null.
        head.prev = head.next = head;
    }

    @Override
    public void add(T value)
    {
        if (value == null)
            throw new NullPointerException();

        Item<T> curItem = head;
        while (true) {
            Item<T> nextItem = curItem.next;
            if (nextItem == head)
                break;
            // With 1,3,5 stored, adding 4 moves past 1 and 3 and stops at 5 because the comparison
            // is negative.
            int c = comparator.compare(value, nextItem.value);
            if (c == 0)
                return;
            if (c < 0)
                break;
            curItem = nextItem;
        }
        // The constructor reads curItem.next before either link is written, so the new node gets
        // the old successor, which then points back to it.
        curItem.next = curItem.next.prev = new Item<>(value, curItem, curItem.next);
    }


    @Override
    public IDoubleIterator<T> getFloor(T item)
    {
        Item<T> curItem = head;
        // Moves past every value <= item; with 1,3,5, key 4 ends on 3, and a key below 1 stays on
        // the sentinel.
        while (curItem.next != head && comparator.compare(item, curItem.next.value) >= 0)
            curItem = curItem.next;
        return new ItemIterator<>(curItem);
    }

    @Override
    public String toString()
    {
        String ret = "";
        Item<T> curItem = head;
        // Starts at the sentinel, so the text opens with null: 1 and 2 give "(null,1,2)", and an
        // empty set gives "(null)".
        do {
            if (!ret.isEmpty())
                ret += ",";
            ret += curItem.value;
            curItem = curItem.next;
        } while (curItem != head);
        return "(" + ret + ")";
    }
}
