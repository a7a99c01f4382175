/*
 * Carries the state the node manager uses for each B-tree node: a reference number, a modified
 * flag, a lock count and an access value. Subclasses write a leading signature byte, 'D' or 'L'.
 * createFrom reads that byte to pick the matching stream constructor and returns null for any
 * other byte. Every operation takes the node manager so a node can fetch its children by
 * reference.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.Pair;
import com.cydanex.utils.priorityqueue.PriorityQueueObject;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public abstract class Node extends PriorityQueueObject<Node>
{
	protected static final byte DataNodeSignature = (byte)'D';
	protected static final byte LinkNodeSignature = (byte)'L';

	protected final int _this_node_ref; // Reference number of this Node
	protected boolean _modified = false; // True if modified (to indicate need to write to disk)
	protected int _ref_count = 0; // (Used by Node Manager to handle locks)
	protected int _access_value = 0; // (Used by Node Manager to store last access time)

	public Node(int this_node_ref)
	{
		_this_node_ref = this_node_ref;
	}

	public static Node createFrom(int this_node_ref, DataInput input) throws IOException
	{
		// The signature byte is consumed here, so the subclass constructors start reading at the
		// count.
		byte kind = input.readByte();
		if (kind == DataNodeSignature) {
			return new DataNode(this_node_ref, input);
		} else if (kind == LinkNodeSignature) {
			return new LinkNode(this_node_ref, input);
		} else {
			return null;
		}
	}

	// Used in PriorityQueue Ordering:
	public int compareTo(Node that)
	{
		// Orders nodes by ascending access value for the manager's priority queue.
		return _access_value - that._access_value;
	}

	abstract public Pair<LinkItem, LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException;
	abstract public List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count) throws IOException;
	abstract public DataItem findFirst(INodeManager node_manager) throws IOException;
	abstract public DataItem findLast(INodeManager node_manager) throws IOException;
	abstract public DataItem findFirstNotBefore(INodeManager node_manager, long time) throws IOException;
	abstract public DataItem findLastNotAfter(INodeManager node_manager, long time) throws IOException;
	abstract public void toDataOutput(DataOutput output) throws IOException;
	abstract public String toStringIndent(INodeManager node_manager, String indent) throws IOException;
	abstract public int clear(INodeManager node_manager) throws IOException;
}
