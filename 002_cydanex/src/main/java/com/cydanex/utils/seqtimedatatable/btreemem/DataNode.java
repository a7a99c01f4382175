/*
 * Holds one leaf of the in-memory B-tree: items sorted by ascending sequence, each sequence at
 * most once. insert places an item. When the list reaches six it splits into two leaves and
 * returns a link item for each, so the parent can replace its single link. The find methods read
 * only this leaf.
 */
package com.cydanex.utils.seqtimedatatable.btreemem;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.util.ArrayList;
import java.util.List;

public class DataNode implements Node
{
    protected static final int maxSize = 6;
        
    private final ArrayList<DataItem> items;

    public DataNode ()
    {
        items = new ArrayList<DataItem>(maxSize);
    }
    
    public DataNode (List<DataItem> new_items)
    {
        items = new ArrayList<DataItem>(new_items);
    }

    /**
     * Needs at least one item, since items.get(0) throws on an empty leaf. Times are scanned over
     * every item because the leaf is ordered by sequence, not by time.
     */
    public LinkItem createLinkItemFromThis()
    {
        long min_time = Long.MAX_VALUE;
        long max_time = Long.MIN_VALUE;
        for (DataItem item : items) {
            if (item.getTime() < min_time) {
                min_time = item.getTime();
            }
            if (item.getTime() > max_time) {
                max_time = item.getTime();
            }
        }
        return new LinkItem(items.get(0).getSequence(), min_time, max_time, this);    
    }

    public Pair<LinkItem, LinkItem> insert(DataItem item)
    {
        int i = 0;
        while (i < items.size() && item.getSequence() > items.get(i).getSequence()) {
            ++i;
        }
        // Stopping past the end or at a larger sequence means the sequence is new. An equal
        // sequence falls through, so the item is dropped and null is returned.
        if (i == items.size() || item.getSequence() < items.get(i).getSequence()) {
            items.add(i, item);
            if (items.size() == maxSize) {
                // Split node
                DataNode new_node = new DataNode(items.subList(maxSize / 2, maxSize));
                // The new leaf copies the upper half before these removals shorten the list behind
                // the subList view. Sequences 1 to 6 leave 1, 2, 3 here and move 4, 5, 6.
                for (i = maxSize / 2; i != 0; --i) {
                    items.remove(items.size() - 1);
                }
                return Pair.make(createLinkItemFromThis(), new_node.createLinkItemFromThis());
            }
        }
        return null;
    }

    public List<DataItem> find(int sequence_first, int sequence_last, int max_count)
    {
        int i = 0;
        int j = 0;
        while (i < items.size() && items.get(i).getSequence() < sequence_first) {
            ++i;
        }
        j = i;
        while (j < items.size() && (j - i) < max_count && items.get(j).getSequence() <= sequence_last) {
            ++j;
        }
        // Gives null rather than an empty list when nothing is in range, including when max_count
        // is zero. LinkNode.find moves on to the next child on null.
        return i == j ? null : new ArrayList<DataItem>(items.subList(i, j));
    }
    
    public DataItem findFirst()
    {
        return items.get(0);
    }
    
    public DataItem findLast()
    {
        return items.get(items.size() - 1);
    }

    /**
     * Returns the first item in sequence order whose time is at least time, not necessarily the
     * one with the smallest such time.
     */
    public DataItem findFirstNotBefore(long time)
    {
        for (DataItem item : items) {
            if (item.getTime() >= time) {
                return item;
            }
        }
        return null;
    }

    public DataItem findLastNotAfter(long time)
    {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getTime() <= time) {
                return items.get(i);
            }
        }
        return null;
    }

    public String toStringIndent(String indent)
    {
        return toString() + "\n";
    }
    
    public String toString()
    {
        String st = "DN[";
        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {
                st += ",";
            }
            st += items.get(i);
        }
        st += "]";
        return st;
    }
}
