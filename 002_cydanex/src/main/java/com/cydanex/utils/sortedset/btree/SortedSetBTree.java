/*
 * Sorted set whose values sit in a tree of Node objects, starting from an external root node that
 * is given the sentinel DataItem head. add first tries root.addNoExpand under the shared read
 * lock. When that reports false, it retries under the exclusive write lock with addMayExpand,
 * which may hand back a new sibling node. getFloor and toString read under the read lock.
 */
package com.cydanex.utils.sortedset.btree;

import com.cydanex.utils.sortedset.IDoubleIterator;
import com.cydanex.utils.sortedset.ISortedSet;

import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SortedSetBTree<T> implements ISortedSet<T>
{
    protected final static int maxNodesExternal = 200;
    protected final static int maxNodesInternal = 200;
    private final ReadWriteLock globalReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Sentinel of the item chain, linked to itself once constructed.
     */
    private final DataItem<T> head = new DataItem<>(null, null, null);
    private Node<T> root;

    public SortedSetBTree(Comparator<? super T> comparator)
    {
        root = new NodeExternal<>(head, 1, comparator); // create root node
        head.prev = head.next = head; // initialize head node
    }

    private boolean addNoExpand(T value)
    {
        Lock readLock = globalReadWriteLock.readLock();
        readLock.lock();
        try {
            return root.addNoExpand(value);
        } finally {
            readLock.unlock();
        }
    }

    private void addMayExpand(T value)
    {
        Lock writeLock = globalReadWriteLock.writeLock();
        writeLock.lock();
        try {
            Node<T> newNode = root.addMayExpand(value);
            if (newNode != null) {
                // A sibling returned by the root becomes a second child, so the tree gains one
                // level above the old root.
                root = new NodeInternal<>(root, newNode, root.comparator);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void add(T value)
    {
        // The read lock is released before the write lock is taken, so addMayExpand works on the
        // tree as other writers have left it, not on the state seen by the first attempt.
        if (!addNoExpand(value)) {
            addMayExpand(value);
        }
    }

    public IDoubleIterator<T> getFloor(T item)
    {
        Lock lock = globalReadWriteLock.readLock();
        lock.lock();
        try {
            return new ItemIterator<>(root.getFloor(item));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString()
    {
        Lock lock = globalReadWriteLock.readLock();
        lock.lock();
        try {
            return root.toString();
        } finally {
            lock.unlock();
        }
    }
}
