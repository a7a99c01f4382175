/*
 * Keeps an internal node of the in-memory B-tree, with link items ordered by lower sequence.
 * insert routes an item to one child. It then either adopts the two halves the child returns after
 * a split or widens that child's time range. When its own list reaches six it splits three and
 * three and passes two link items upward in the same way. Sequence searches descend by lower
 * sequence and time searches by the stored time ranges.
 */
package com.cydanex.utils.seqtimedatatable.btreemem;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.util.ArrayList;
import java.util.List;

public class LinkNode implements Node
{
    protected static final int maxSize = 6;
        
    private final ArrayList<LinkItem> items;

    /**
     * Builds a root over the two halves returned by a split, kept in order.
     */
    public LinkNode (LinkItem li1, LinkItem li2)
    {
        items = new ArrayList<LinkItem>(maxSize / 2);
        items.add(li1);
        items.add(li2);
    }
    
    public LinkNode (List<LinkItem> new_items)
    {
        items = new ArrayList<LinkItem>(new_items);
    }

    public LinkItem createLinkItemFromThis()
    {
        long min_time = Long.MAX_VALUE;
        long max_time = Long.MIN_VALUE;
        for (LinkItem item : items) {
            if (item.getMinTime() < min_time) {
                min_time = item.getMinTime();
            }
            if (item.getMaxTime() > max_time) {
                max_time = item.getMaxTime();
            }
        }
        return new LinkItem(items.get(0).getLowerSequence(), min_time, max_time, this);
    }

    public Pair<LinkItem, LinkItem> insert(DataItem item)
    {
        int i = 0;
        // Picks the last child whose lower sequence is at or below the item's; a sequence below
        // all of them goes to child 0. With lower sequences 10, 20, 30, sequence 25 picks index 1
        // and 5 picks index 0.
        while ((i + 1) < items.size() && item.getSequence() >= items.get(i + 1).getLowerSequence()) {
            ++i;
        }
        LinkItem insert_item = items.get(i);
        Pair<LinkItem, LinkItem> new_items = insert_item.getNode().insert(item);
        // After a child split, the fresh link items from createLinkItemFromThis already carry
        // correct time ranges, so only the other branch widens the old link.
        if (new_items != null) {
            // The first half replaces the old link in place and the second goes right after it,
            // which keeps the links sorted.
            items.set(i, new_items.first());
            items.add(i + 1, new_items.second());
            if (items.size() == maxSize) {
                // Split node
                LinkNode split_node = new LinkNode(items.subList(maxSize / 2, maxSize));
                for (i = maxSize / 2; i != 0; --i) {
                    items.remove(items.size() - 1);
                }
                return Pair.make(createLinkItemFromThis(), split_node.createLinkItemFromThis());
            }
        } else {
            // Just Update Insert Item Link Times
            if (item.getTime() < insert_item.getMinTime()) {
                insert_item.setMinTime(item.getTime());
            }
            if (item.getTime() > insert_item.getMaxTime()) {
                insert_item.setMaxTime(item.getTime());
            }
        }
        return null;
    }

    public List<DataItem> find(int sequence_first, int sequence_last, int max_count)
    {
        int i = 0;
        List<DataItem> ret;
        while ((i + 1) < items.size() && sequence_first >= items.get(i + 1).getLowerSequence()) {
            ++i;
        }
        while (true) {
            // The list comes from a single child: the first one, starting at the child holding
            // sequence_first, that returns anything. A range running past that child's end stops
            // there.
            ret = items.get(i).getNode().find(sequence_first, sequence_last, max_count);
            if (ret != null || ++i >= items.size()) {
                break;
            }
        }
        return ret;
    }
    
    public DataItem findFirst()
    {
        // Follows the leftmost links down to the smallest sequence; findLast does the same on the
        // right.
        return items.get(0).getNode().findFirst();
    }
    
    public DataItem findLast()
    {
        return items.get(items.size() - 1).getNode().findLast();
    }

    /**
     * Searches the first child, in sequence order, whose time range reaches time; a time after
     * every range gives null.
     */
    public DataItem findFirstNotBefore(long time)
    {
        for (int i = 0; i < items.size(); i++) {
            LinkItem item = items.get(i);
            if (time <= item.getMaxTime()) {
                return item.getNode().findFirstNotBefore(time);
            }
        }
        return null;
    }

    public DataItem findLastNotAfter(long time)
    {
        // Searches from the last child down, for the first whose time range starts at or before
        // time.
        for (int i = items.size() - 1; i >= 0; --i) {
            LinkItem item = items.get(i);
            if (time >= item.getMinTime()) {
                return item.getNode().findLastNotAfter(time);
            }
        }
        return null;
    }

    public String toStringIndent(String indent)
    {
        // Renders each child on its own indented line with its time range. Between children it
        // prints the next child's lower sequence as the separating key.
        String st = "LN[\n";
        String new_indent = indent + "  ";
        for (int i = 0; i < items.size(); i++) {
            LinkItem item = items.get(i);
            if (i != 0) {
                st += new_indent + "<" + item.getLowerSequence() + ">\n";
            }
            st += new_indent + "(" + item.getMinTime() + "," + item.getMaxTime() + ") " +
                  item.getNode().toStringIndent(new_indent);
        }
        st += indent + "]\n";
        return st;
    }
    
    public String toString()
    {
        String st = "LN[";
        for (int i = 0; i < items.size(); i++) {
            LinkItem item = items.get(i);
            if (i != 0) {
                st += " <" + item.getLowerSequence() + "> ";
            }
            st += item.getNode();
        }
        st += "]";
        return st;
    }
}
