/*
 * Keeps an internal node of the node-managed B-tree, with link items ordered by lower sequence and
 * children named by reference number. insert locks the chosen child, forwards the item, then
 * adopts the halves of a child split or widens that child's time range. It sets the modified flag
 * only when its links change. It splits itself when its serialized size would pass the manager's
 * limit. Searches fetch children with getNode, and clear walks and frees the whole subtree.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LinkNode extends Node
{
	private final ArrayList<LinkItem> items;

	protected LinkNode(int thisNodeRef, ArrayList<LinkItem> items)
	{
		super(thisNodeRef);
		this.items = items;
	}

	/**
	 * Reads what toDataOutput writes after the signature byte: a count, then per link a sequence,
	 * two times and a reference.
	 */
	protected LinkNode(int this_node_ref, DataInput input) throws IOException
	{
		super(this_node_ref); 
		int size = input.readInt();
		items = new ArrayList<LinkItem>(size);
		while (size-- != 0) {
			int lower_seq = input.readInt();
			long min_time = input.readLong();
			long max_time = input.readLong();
			int node_ref = input.readInt();
			items.add(new LinkItem(lower_seq, min_time, max_time, node_ref));
		}
	}

	public void toDataOutput(DataOutput output) throws IOException
	{
		output.writeByte(LinkNodeSignature);
		output.writeInt(items.size());
		for (LinkItem item : items) {
			output.writeInt(item.getLowerSequence());
			output.writeLong(item.getMinTime());
			output.writeLong(item.getMaxTime());
			output.writeInt(item.getNodeRef());
		}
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
		return new LinkItem(items.get(0).getLowerSequence(), min_time, max_time, _this_node_ref);
	}

	public Pair<LinkItem, LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException
	{
		int i = 0;
		// Picks the last child whose lower sequence is at or below the item's, or child 0 for a
		// sequence below all of them. With lower sequences 10, 20, 30, sequence 25 goes to index 1
		// and 5 goes to index 0.
		while ((i + 1) < items.size() && item.getSequence() >= items.get(i + 1).getLowerSequence()) {
			++i;
		}
		LinkItem insert_item = items.get(i);
		Node insert_node = node_manager.lockNode(insert_item.getNodeRef());
		Pair<LinkItem, LinkItem> new_items;
		// The finally releases the child's lock even when its insert throws.
		try {
			new_items = insert_node.insert(node_manager, item);
		}
		finally {
			node_manager.unlockNode(insert_node);
		}
		if (new_items != null) {
			items.set(i, new_items.first());
			items.add(i + 1, new_items.second());
			_modified = true;
			// Each link takes 24 bytes (4 + 8 + 8 + 4) after the 4-byte count. With a maximum of
			// 100, four links give exactly 100 and stay. A fifth gives 124, so two move to a new
			// node and three stay.
			if (items.size() >= 2 && (4 + 24 * items.size()) > node_manager.getMaxNodeSize()) {
				// Split node
				i = items.size() / 2;
				LinkNode split_node = node_manager.createLinkNode(new ArrayList<LinkItem>(
					items.subList(items.size() - i, items.size())));
				for(; i != 0; --i) {
					items.remove(items.size() - 1);
				}
				LinkItem li1 = createLinkItemFromThis();
				LinkItem li2 = split_node.createLinkItemFromThis();
				node_manager.unlockNode(split_node);
				return Pair.make(li1, li2);
			}
		} else {
			// Just Update Insert Item Link Times
			if (item.getTime() < insert_item.getMinTime()) {
				// The modified flag is set only when a bound actually widens, so an unchanged node
				// keeps it false.
				insert_item.setMinTime(item.getTime());
				_modified = true;
			}
			if (item.getTime() > insert_item.getMaxTime()) {
				insert_item.setMaxTime(item.getTime());
				_modified = true;
			}
		}
		return null;
	}

	public List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count) throws IOException
	{
		int i = 0;
		List<DataItem> ret = null;
		while ((i + 1) < items.size() && sequence_first >= items.get(i + 1).getLowerSequence()) {
			++i;
		}
		while (true) {
			// The list comes from a single child: the first one, starting at the child holding
			// sequence_first, that returns anything. A range running past that child's end stops
			// there.
			Node node = node_manager.getNode(items.get(i).getNodeRef());
			ret = node.find(node_manager, sequence_first, sequence_last, max_count);
			if (ret != null || ++i >= items.size()) {
				break;
			}
		}
		return ret;
	}

	public DataItem findFirst(INodeManager node_manager) throws IOException
	{
		Node node = node_manager.getNode(items.get(0).getNodeRef());
		return node.findFirst(node_manager);
	}

	public DataItem findLast(INodeManager node_manager) throws IOException
	{
		Node node = node_manager.getNode(items.get(items.size() - 1).getNodeRef());
		return node.findLast(node_manager);
	}

	public DataItem findFirstNotBefore(INodeManager node_manager, long time) throws IOException
	{
		for (int i = 0; i < items.size(); i++) {
			LinkItem item = items.get(i);
			// The first child, in sequence order, whose time range reaches time is searched.
			if (time <= item.getMaxTime()) {
				Node node = node_manager.getNode(item.getNodeRef());
				return node.findFirstNotBefore(node_manager, time);
			}
		}
		return null;
	}

	public DataItem findLastNotAfter(INodeManager node_manager, long time) throws IOException
	{
		for (int i = items.size() - 1; i >= 0; --i) {
			LinkItem item = items.get(i);
			if (time >= item.getMinTime()) {
				Node node = node_manager.getNode(item.getNodeRef());
				return node.findLastNotAfter(node_manager, time);
			}
		}
		return null;
	}

	public String toStringIndent(INodeManager node_manager, String indent) throws IOException
	{
		String st = "LN[\n";
		String new_indent = indent + "  ";
		for (int i = 0; i < items.size(); i++) {
			LinkItem item = items.get(i);
			if (i != 0) {
				st += new_indent + "<" + item.getLowerSequence() + ">\n";
			}
			Node node = node_manager.getNode(item.getNodeRef());
			st += new_indent + "(" + item.getMinTime() + "," + item.getMaxTime() + ") " +
				node.toStringIndent(node_manager, new_indent);
		}
		st += indent + "]\n";
		return st;
	}

	public int clear(INodeManager node_manager) throws IOException
	{
		int freed = 1;
		for (LinkItem item : items) {
			Node node = node_manager.getNode(item.getNodeRef());
			// Each child's count covers itself and its descendants, and each child is freed after
			// its own subtree. This node is counted but left for the caller to free.
			freed += node.clear(node_manager);
			node_manager.freeNode(node);
		}
		return freed;
	}
}
