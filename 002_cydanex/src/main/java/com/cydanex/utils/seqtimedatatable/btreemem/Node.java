package com.cydanex.utils.seqtimedatatable.btreemem;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.util.List;

/**
 * A node of the in-memory B-tree: a DataNode leaf or a LinkNode.
 */
public interface Node
{
    /**
     * Returns null unless this node split; otherwise returns the link items for its two halves,
     * the first still referring to this node.
     */
    public Pair<LinkItem, LinkItem> insert(DataItem item);
    public List<DataItem> find(int sequence_first, int sequence_last, int max_count);
    public DataItem findFirst();
    public DataItem findLast();
    public DataItem findFirstNotBefore(long time);
    public DataItem findLastNotAfter(long time);
    public String toStringIndent(String indent);
}
