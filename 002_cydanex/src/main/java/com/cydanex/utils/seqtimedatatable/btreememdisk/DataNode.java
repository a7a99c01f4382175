/*
 * Holds one leaf of the node-managed B-tree: items sorted by ascending sequence, at most one per
 * sequence. A running byte-size estimate, rather than a fixed count, decides splitting. The stream
 * constructor reads the layout toDataOutput writes, after Node.createFrom has consumed the
 * signature byte. insert marks the node modified, asks the manager for a new leaf when it splits,
 * and returns two link items for the parent. The read methods work on this leaf alone.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataNode extends Node
{
    private final ArrayList<DataItem> items;
    /**
     * Sum over items of 16 plus the payload length. This matches the 4-byte sequence, 8-byte time
     * and 4-byte length that toDataOutput writes per item.
     */
    private int itemsByteSize;

    protected DataNode(int this_node_ref, ArrayList<DataItem> items)
    {
        super(this_node_ref);
        this.items = items;
        initByteSize();
    }

    protected DataNode(int this_node_ref, DataInput input) throws IOException
    {
        super(this_node_ref);
        int size = input.readInt();
        items = new ArrayList<DataItem>(size);
        while (size-- != 0) {
            int seq = input.readInt();
            long time = input.readLong();
            byte[] bytes = new byte[input.readInt()];
            input.readFully(bytes);
            items.add(new DataItem(seq, time, bytes));
        }
        initByteSize();
    }

    private void initByteSize()
    {
        itemsByteSize = 0;
        for (int i = 0;  i < items.size(); i++) {
            itemsByteSize += 16 + items.get(i).getBytes().length;
        }
    }

    public void toDataOutput(DataOutput output) throws IOException
    {
        output.writeByte(DataNodeSignature);
        output.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            DataItem item = items.get(i);
            output.writeInt(item.getSequence());
            output.writeLong(item.getTime());
            output.writeInt(item.getBytes().length);
            output.write(item.getBytes());
        }
    }

    public LinkItem createLinkItemFromThis()
    {
        long min_time = Long.MAX_VALUE;
        long max_time = Long.MIN_VALUE;
        for (int i = 0; i < items.size(); i++) {
            DataItem item = items.get(i);
            if (item.getTime() < min_time) {
                min_time = item.getTime();
            }
            if (item.getTime() > max_time) {
                max_time = item.getTime();
            }
        }
        // Needs at least one item, since items.get(0) throws otherwise. The link names this node
        // by its reference number, not by object.
        return new LinkItem(items.get(0).getSequence(), min_time, max_time, _this_node_ref);
    }

    public Pair<LinkItem, LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException
    {
        int i = 0;
        while (i < items.size() && item.getSequence() > items.get(i).getSequence()) {
            ++i;
        }
        if (i == items.size() || item.getSequence() < items.get(i).getSequence()) {
            items.add(i, item);
            _modified = true;
            itemsByteSize += 16 + item.getBytes().length;
            // The 4 covers the item count written before the items, and two items are required so
            // each half keeps one. With a maximum of 100 and 10-byte payloads, each item counts
            // 26: three give 82, and a fourth gives 108, so the leaf splits two and two.
            if (items.size() >= 2 && (4 + itemsByteSize) > node_manager.getMaxNodeSize()) {
                // Split node
                i = items.size() / 2;
                // The new leaf takes the upper i items, the smaller half when the count is odd, so
                // five items keep three here and move two. The copy is made before the removals
                // shorten the list.
                DataNode new_node = node_manager.createDataNode(new ArrayList<DataItem>(
                    items.subList(items.size() - i, items.size())));
                for(; i != 0; --i) {
                    items.remove(items.size() - 1);
                }
                // Subtracts the moved items using the new leaf's own total from initByteSize.
                itemsByteSize -= new_node.itemsByteSize;
                LinkItem li1 = createLinkItemFromThis();
                LinkItem li2 = new_node.createLinkItemFromThis();
                // Both link items are built before the new leaf is handed back through unlockNode.
                node_manager.unlockNode(new_node);
                return Pair.make(li1, li2);
            }
        }
        return null;
    }

    public List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count)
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
        // Gives null when no item is in range, including when max_count is zero. LinkNode.find
        // then tries the next child.
        return i < j ? new ArrayList<DataItem>(items.subList(i, j)) : null;
    }

    public DataItem findFirst(INodeManager node_manager)
    {
        return items.get(0);
    }

    public DataItem findLast(INodeManager node_manager)
    {
        return items.get(items.size() - 1);
    }

    public DataItem findFirstNotBefore(INodeManager node_manager, long time)
    {
        for (int i = 0; i < items.size(); i++) {
            DataItem item = items.get(i);
            if (item.getTime() >= time) {
                return item;
            }
        }
        return null;
    }

    public DataItem findLastNotAfter(INodeManager node_manager, long time)
    {
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getTime() <= time) {
                return items.get(i);
            }
        }
        return null;
    }

    public String toStringIndent(INodeManager node_manager, String indent)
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

    /**
     * Counts only this node, since a leaf has no children to free.
     */
    public int clear(INodeManager node_manager)
    {
        return 1;
    }
}
