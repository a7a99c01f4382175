/*
 * Stores data items in a B-tree whose nodes come from an INodeManager, keeping only the root's ref
 * here; -1 means the table is empty. Inserts lock the root, let it insert recursively, and grow a
 * new link root when the old root splits, while lookups walk from the root reached via getNode
 * without locking. IOExceptions are rethrown as SeqTimeDataTableException carrying only the
 * message.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.autolog.Logger;
import com.cydanex.utils.Pair;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;
import com.cydanex.utils.seqtimedatatable.SeqTimeDataTableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SeqTimeDataTableBTreeMemDisk implements ISeqTimeDataTable {
  private static final Logger logger = Logger.getLogger("BTreeMemDisk");
	private final INodeManager node_manager;
	private int rootRef = -1;

	public SeqTimeDataTableBTreeMemDisk(INodeManager node_manager) {
		this.node_manager = node_manager;
	}

	public void insert(DataItem insert_item) throws SeqTimeDataTableException {
		try {
			// An item whose sequence is already held is dropped here, before a link widens its
			// time range for it.
			if (rootRef >= 0 && getRoot().find(node_manager, insert_item.getSequence(), insert_item.getSequence(), 1) != null)
				return;
			Node root_node;
			if (rootRef < 0) {
				// The first insert creates an empty data node as root; it comes back locked, like
				// a locked existing root, so the finally block below unlocks either case.
				root_node = node_manager.createDataNode(new ArrayList<DataItem>());
				rootRef = root_node._this_node_ref;
			}
			else {
				root_node = node_manager.lockNode(rootRef);
			}
			Pair<LinkItem, LinkItem> new_children;
			try {
				new_children = root_node.insert(node_manager, insert_item);
			}
			finally {
				node_manager.unlockNode(root_node);
			}
			// New root
			if (new_children != null) {
				ArrayList<LinkItem> child_items = new ArrayList<LinkItem>();
				child_items.add(new_children.first());
				child_items.add(new_children.second());
				root_node = node_manager.createLinkNode(child_items);
				rootRef = root_node._this_node_ref;
				// createLinkNode returns the node locked, so it is unlocked at once to leave it
				// evictable.
				node_manager.unlockNode(root_node);
			}
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	/**
	 * getNode does not lock, so the root may be evicted again once another node is brought in.
	 */
	private Node getRoot() throws IOException {
		return node_manager.getNode(rootRef);
	}

	@Override
	public List<DataItem> find(final int first, final int last, final int max_count) throws SeqTimeDataTableException {
		try {
			// An empty table returns null rather than an empty list.
			if (rootRef < 0) {
				return null;
			}
			return getRoot().find(node_manager, first, last, max_count);
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	public DataItem findFirst() throws SeqTimeDataTableException {
		try {
			if (rootRef < 0) {
				return null;
			}
			return getRoot().findFirst(node_manager);
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	public DataItem findLast() throws SeqTimeDataTableException {
		try {
			if (rootRef < 0) {
				return null;
			}
			return getRoot().findLast(node_manager);
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	public DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException {
		try {
			if (rootRef < 0) {
				return null;
			}
			return getRoot().findFirstNotBefore(node_manager, time);
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	public DataItem findLastNotAfter(long time) throws SeqTimeDataTableException {
		try {
			if (rootRef < 0) {
				return null;
			}
			return getRoot().findLastNotAfter(node_manager, time);
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public String toString() {
		try {
			if (rootRef < 0) {
				return "[]";
			}
			return getRoot().toStringIndent(node_manager, "");
		}
		catch (IOException ex) {
			// Read failures yield null instead of an exception, as toString cannot throw checked
			// exceptions.
			return null;
		}
	}

	@Override
	public void clear() throws SeqTimeDataTableException {
		try {
			if (rootRef < 0) {
				return;
			}
			Node node = getRoot();
			// The root is freed only after its subtree; freeNode needs _ref_count 0, which holds
			// because getRoot does not lock.
			int freed = node.clear(node_manager);
			node_manager.freeNode(node);
			rootRef = -1;
			logger.debug("Freed " + freed + " nodes");
		}
		catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

}
