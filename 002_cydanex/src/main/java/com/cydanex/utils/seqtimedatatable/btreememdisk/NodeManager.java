/*
 * Keeps B-tree nodes in a bounded in-memory map and spills them to one file each under
 * base_directory, reading them back on demand. Callers either peek at a node with getNode or pin
 * it with lockNode/unlockNode; pinning counts up _ref_count, and only nodes whose count is zero
 * sit in refCountZeroNodes and can be evicted. Before any node is added to memory,
 * checkForFullMemCache writes evictable nodes that are marked modified and drops them until the
 * map is below max_nodes. Freed node refs are queued in reusableNodes and handed out again before
 * new refs are taken from node_ref_counter.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.autolog.Logger;
import com.cydanex.utils.priorityqueue.PriorityQueue;
import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class NodeManager implements INodeManager {
	private static final Logger logger = Logger.getLogger(NodeManager.class);
	private static final String file_prefix = "N";
	private static final String file_extension = ".mtc";
	// Two-character upper-case hex representation of every byte value
	private static final String hex = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";

	private final File base_directory;
	private final Map<Integer, Node> memCachedNodes = new HashMap<Integer, Node>();
	private final PriorityQueue<Node> refCountZeroNodes = new PriorityQueue<Node>();
	private final LinkedList<Integer> reusableNodes = new LinkedList<Integer>();
	private final int max_nodes;
	private final int max_node_size;
	private int node_ref_counter = 0;
	protected int access_value_counter = 0;

	public NodeManager(final File base_directory, int max_nodes, int max_node_size) {
		this.base_directory = base_directory;
		this.max_nodes = max_nodes;
		this.max_node_size = max_node_size;
	}

	/**
	 * n must be in 0..255; outside that range substring throws StringIndexOutOfBoundsException.
	 */
	private static String getHexString(int n) {
		return hex.substring(2 * n, 2 * (n + 1));
	}

	/**
	 * Each base-256 digit below the top one becomes both a subdirectory and part of the name,
	 * which keeps directories small; e.g. ref 300 gives low digit 44 and top digit 1, so the file
	 * is base/hex(44)/N hex(1) hex(44).mtc.
	 */
	private File makeFileName(int node_ref) {
		File dir = base_directory;
		String filename = file_extension;
		int n = node_ref;
		while (n >= 256) {
			String part = getHexString(n % 256);
			filename = part + filename;
			dir = new File(dir, part);
			n = n / 256;
		}
		filename = file_prefix + getHexString(n) + filename;
		return new File(dir, filename);
	}

	private void checkForFullMemCache() throws IOException {
		// Stops with only a warning when every cached node is locked, so the map can grow past
		// max_nodes.
		while (memCachedNodes.size() >= max_nodes) {
			if (refCountZeroNodes.isEmpty()) {
				logger.warn("Unable to remove node from memory");
				break;
			}
			else {
				Node node = refCountZeroNodes.poll();
				try {
					// Unmodified nodes already match their file and are just dropped.
					if (node._modified) {
						File file = makeFileName(node._this_node_ref);
						FileOutputStream stream;
						try {
							stream = new FileOutputStream(file);
						}
						catch (FileNotFoundException ex) {
							// Create directory for tree
							File dir = file.getParentFile();
							// mkdirs creates all missing parents for the nested hex directories.
							if (!dir.mkdirs()) {
								throw new IOException("Could not create " + dir);
							}
							stream = new FileOutputStream(file);
						}
						DataOutputStream output = new DataOutputStream(stream);
						try {
							node.toDataOutput(output);
						}
						finally {
							output.close();
							stream.close();
						}
					}
				}
				catch (IOException ex) {
					// A node that could not be written stays in memory, evictable again.
					refCountZeroNodes.add(node);
					throw ex;
				}
				// Only reached once the node has been written or needs no write, so nothing is
				// lost on eviction.
				memCachedNodes.remove(node._this_node_ref);
			}
		}
	}

	/**
	 * Load node from disk
	 * @throws IOException
	 */
	 private Node loadNode(int node_ref) throws IOException {
		File file = makeFileName(node_ref);
		DataInputStream input = null;
		try {
			input = new DataInputStream(new FileInputStream(file));
			return Node.createFrom(node_ref, input);
		}
		finally {
			if (input != null) {
				input.close();
			}
		}
	}

	/**
	 * Evicts first so that the caller's put of the new node keeps the map within max_nodes where
	 * possible.
	 */
	private int getNewNodeRef() throws IOException {
		// check limit on memory cached nodes
		checkForFullMemCache();
		// Reuse existing node references if available
		if (!reusableNodes.isEmpty()) {
			return reusableNodes.removeFirst();
		}
		else {
			return node_ref_counter++;
		}
	}

	@Override
	public int getMaxNodeSize() {
		return max_node_size;
	}

	@Override
	public synchronized DataNode createDataNode(ArrayList<DataItem> items) throws IOException {
		int node_ref = getNewNodeRef();
		DataNode node = new DataNode(node_ref, items);
		// New nodes start locked with _ref_count 1, so the caller must call unlockNode; they are
		// marked modified because no file exists yet.
		node._ref_count++;
		node._modified = true;
		node._access_value = access_value_counter++;
		memCachedNodes.put(node_ref, node);
		return node;
	}

	@Override
	public synchronized LinkNode createLinkNode(ArrayList<LinkItem> items) throws IOException {
		int node_ref = getNewNodeRef();
		LinkNode node = new LinkNode(node_ref, items);
		node._ref_count++;
		node._modified = true;
		node._access_value = access_value_counter++;
		memCachedNodes.put(node_ref, node);
		return node;
	}

	@Override
	public synchronized Node getNode(int node_ref) throws IOException {
		Node node = memCachedNodes.get(node_ref);
		// Node isn't in memory, need to load from disk
		if (node == null) {
			// A node read from disk is unlocked and therefore goes straight into the evictable
			// queue.
			checkForFullMemCache();
			node = loadNode(node_ref);
			node._access_value = access_value_counter++;
			memCachedNodes.put(node_ref, node);
			refCountZeroNodes.add(node);
		}
		else {
			node._access_value = access_value_counter++;
			// update position within removable nodes if ref_count == 0
			if (node._ref_count == 0) {
				// Its access value just changed, so the queue must reorder it.
				refCountZeroNodes.changed(node);
			}
		}
		return node;
	}

	@Override
	public synchronized Node lockNode(int node_ref) throws IOException {
		Node node = memCachedNodes.get(node_ref);
		// Node isn't in memory, need to load from disk
		if (node == null) {
			// Unlike getNode, the loaded node is not queued as evictable because it is about to be
			// locked.
			checkForFullMemCache();
			node = loadNode(node_ref);
			memCachedNodes.put(node_ref, node);
		}
		// remove from removable nodes now it is locked
		else if (node._ref_count == 0) {
			refCountZeroNodes.remove(node);
		}
		node._ref_count++;
		node._access_value = access_value_counter++;
		return node;
	}

	@Override
	public synchronized void unlockNode(Node node) {
		// Each unlockNode must match one lockNode or create call; at zero the node becomes
		// evictable again.
		node._ref_count--;
		// add to removable nodes now it is unlocked
		if (node._ref_count == 0) {
			refCountZeroNodes.add(node);
		}
	}

	@Override
	public synchronized void freeNode(Node node) {
		// Only unlocked nodes may be freed; the ref is queued for reuse and its file deleted, with
		// the delete result ignored since a never-evicted node has no file.
		if (node._ref_count == 0) {
			refCountZeroNodes.remove(node);
			memCachedNodes.remove(node._this_node_ref);
			reusableNodes.addLast(node._this_node_ref);
			makeFileName(node._this_node_ref).delete();
		}
		else {
			logger.error("Trying to free node with ref_count != 0");
		}
	}

	@Override
	public synchronized String statusString() {
		return "NodeManager " +
			"total nodes "   + (node_ref_counter - reusableNodes.size()) + ", " +
			"memory nodes "  + memCachedNodes.size() + ", " +
			"removable nodes " + refCountZeroNodes.size() + ", " +
			"reusable nodes " + reusableNodes.size();
	}
}
