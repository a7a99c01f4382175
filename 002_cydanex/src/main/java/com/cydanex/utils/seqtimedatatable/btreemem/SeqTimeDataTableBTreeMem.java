package com.cydanex.utils.seqtimedatatable.btreemem;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;

import java.util.List;

/**
 * Sequence Time Data Table implemented using In Memory B Tree.
 * - For each item, there are 3 fields - <b>sequence, time, data</b>.
 * - Items are kept ordered by sequence; an item whose sequence is already present is ignored.
 * - Find() will always operate on sequence field and returns consecutive items between
 *   first and last inclusive, up to the given maximum count.
 */
public class SeqTimeDataTableBTreeMem implements ISeqTimeDataTable
{
    private Node root;

    public SeqTimeDataTableBTreeMem ()
    {
        // The tree starts as an empty leaf, so findFirst and findLast need at least one inserted
        // item.
        root = new DataNode();
    }
    
    public void insert(DataItem item)
    {
        // An item whose sequence is already held is dropped here, before a link widens its time
        // range for it.
        if (root.find(item.getSequence(), item.getSequence(), 1) != null)
            return;
        Pair<LinkItem, LinkItem> new_items = root.insert(item);
        // A split of the root raises the tree height by one; the new root links the two halves.
        if (new_items != null) {
            root = new LinkNode(new_items.first(), new_items.second());
        }
    }

    /**
     * Returns null, not an empty list, when no item lies in the range.
     */
    public List<DataItem> find(int sequence_first, int sequence_last, int max_count)
    {
        return root.find(sequence_first, sequence_last, max_count);
    }

    public DataItem findFirst()
    {
        return root.findFirst();
    }

    public DataItem findLast()
    {
        return root.findLast();
    }

    public DataItem findFirstNotBefore(long time)
    {
        return root.findFirstNotBefore(time);
    }

    public DataItem findLastNotAfter(long time)
    {
        return root.findLastNotAfter(time);
    }

    public String toString()
    {
        return root.toStringIndent("");
    }
    
    public void clear()
    {
        root = new DataNode();
    }
}
