/*
 * Holds nodes in an array kept sorted by _this_node_ref and finds them by binary search, so
 * lookups take logarithmic time and inserts shift the tail.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

public class NodeMap {
	private Node[] items = new Node[4];
	private int size = 0;

	/**
	 * Returns the first index in [low, high) whose ref is not below key; e.g. refs [2,5,9] and key
	 * 6 narrow to (2,3) then (2,2) and return 2, the insertion point.
	 */
	private int findIndex(final int key, final int low, final int high) {
		if (low == high) {
			return low;
		}
		int m = (low + high) / 2;
		if (key < items[m]._this_node_ref) {
			return findIndex(key, low, m);
		}
		else if (key > items[m]._this_node_ref) {
			return findIndex(key, m+1, high);
		}
		else {
			return m;
		}
	}

	private int findIndex(final int key) {
		return findIndex(key, 0, size);
	}

	public Node put(final int key, Node node) {
		int i = findIndex(key);
		// An existing entry is kept, not replaced, and returned to the caller; null means the node
		// was added.
		if (i < size && items[i]._this_node_ref == key) {
			return items[i];
		}
		if (size == items.length) {
			// Capacity doubles from its initial 4 when full.
			Node newitems[] = new Node[items.length * 2];
			System.arraycopy(items, 0, newitems, 0, size);
			items = newitems;
		}
		System.arraycopy(items, i, items, i+1, size-i);
		items[i] = node;
		size++;
		return null;
	}

	public Node remove(final int key) {
		int i = findIndex(key);
		if (i < size && items[i]._this_node_ref == key) {
			Node n = items[i];
			size--;
			System.arraycopy(items, i+1, items, i, size-i);
			items[size] = null;
			return n;
		}
		return null;
	}

	public Node get(final int key) {
		int i = findIndex(key);
		if (i < size && items[i]._this_node_ref == key) {
			return items[i];
		}
		return null;
	}

  // Properties

	public int size() {
		return size;
	}

  protected boolean isSorted() {
    for (int n=0; n<size-1;n++) {
      if (items[n]._this_node_ref >= items[n+1]._this_node_ref) {
        return false;
      }
    }
    return true;
  }

}
