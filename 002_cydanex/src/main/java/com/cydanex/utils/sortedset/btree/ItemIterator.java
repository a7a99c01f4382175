/*
 * Cursor over a DataItem: get reads its value, and next and prev follow its links to the
 * neighbouring items.
 */
package com.cydanex.utils.sortedset.btree;

import com.cydanex.utils.sortedset.IDoubleIterator;

public class ItemIterator<T> implements IDoubleIterator<T> {
    private DataItem<T> item;

    protected ItemIterator(DataItem<T> item) {
        this.item = item;
    }

    public T get() {
        return item.value;
    }

    @Override
    public void next() {
        item = item.next;
    }

    @Override
    public void prev() {
        item = item.prev;
    }
}
