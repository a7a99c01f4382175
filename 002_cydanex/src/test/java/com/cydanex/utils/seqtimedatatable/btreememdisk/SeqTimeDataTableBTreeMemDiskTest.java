/*
 * Tests the memory-and-disk B-tree table together with its NodeManager and NodeMap. A small memory
 * limit forces nodes out to ".mtc" files, which lookups read back, and clear removes them. A
 * manager whose directory cannot be created keeps its node in memory. NodeMap maps node references
 * to nodes.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeqTimeDataTableBTreeMemDiskTest
{
	private static DataItem item(int seq)
	{
		return new DataItem(seq, seq * 10L, new byte[]{(byte)seq, 1, 2, 3});
	}

	private static List<Path> nodeFiles(Path dir) throws IOException
	{
		// Files.walk descends into subdirectories, so node files nested below dir are counted;
		// toList gathers them before the try closes the stream.
		try (Stream<Path> s = Files.walk(dir)) {
			return s.filter(p -> p.toString().endsWith(".mtc")).toList();
		}
	}

	@Test
	void nodesAreWrittenReadBackAndFreed(@TempDir Path dir) throws Exception
	{
		// At most 8 nodes in memory; a leaf holds four 4-byte items (4 + 4 * 20 <= 100), a link
		// node four links (4 + 4 * 24 <= 100).
		NodeManager manager = new NodeManager(dir.toFile(), 8, 100);
		SeqTimeDataTableBTreeMemDisk table = new SeqTimeDataTableBTreeMemDisk(manager);
		// 1009 is prime, so this inserts 1..1008 out of order; past 256 nodes the files go to
		// subdirectories.
		for (int i = 1; i < 1009; i++)
			table.insert(item(i * 7 % 1009));
		List<Path> files = nodeFiles(dir);
		// The message shows the actual file count when the check fails.
		assertTrue(files.size() > 256, "" + files.size());
		// At least one node file lies in a subdirectory rather than directly in dir.
		assertTrue(files.stream().anyMatch(p -> !p.getParent().equals(dir)));

		for (int s = 1; s < 1009; s++) {
			// Every sequence can still be found after most nodes have been written out and read
			// back.
			assertEquals(List.of(item(s)), table.find(s, s, 5));
			assertEquals(item(s), table.findFirstNotBefore(s * 10L));
		}
		assertEquals(item(1), table.findFirst());
		assertEquals(item(1008), table.findLast());

		table.clear();
		// clear deletes every node file, and the table then accepts new inserts as if it were new.
		assertEquals(List.of(), nodeFiles(dir));
		assertNull(table.find(0, 2000, 5));
		table.insert(item(3));
		assertEquals(List.of(item(3)), table.find(0, 2000, 5));
	}

	@Test
	void nodeThatCannotBeWrittenStaysInMemory(@TempDir Path dir) throws Exception
	{
		// The node directory would lie under a plain file, so no node can be written.
		NodeManager manager = new NodeManager(Files.createFile(dir.resolve("file")).resolve("nodes").toFile(), 1, 100);
		DataNode node = manager.createDataNode(new ArrayList<DataItem>(List.of(item(1))));
		manager.unlockNode(node);
		// With room for only one node in memory, creating a second one throws IOException, yet the
		// first node is still handed back from memory by getNode.
		assertThrows(IOException.class, () -> manager.createDataNode(new ArrayList<DataItem>()));
		assertSame(node, manager.getNode(node._this_node_ref));
		// The unlocked node counts as removable; nothing is reusable because nothing was freed.
		assertTrue(manager.statusString().endsWith("memory nodes 1, removable nodes 1, reusable nodes 0"));
	}

	@Test
	void nodeMapPutGetRemove()
	{
		NodeMap map = new NodeMap();
		int[] refs = {7, 3, 9, 1, 5, 8};
		for (int ref : refs)
			assertNull(map.put(ref, new DataNode(ref, new ArrayList<DataItem>())));
		// An existing entry is kept and returned.
		Node first = map.get(3);
		// Unlike Map.put, put on an existing reference keeps the old node and returns it.
		assertSame(first, map.put(3, new DataNode(3, new ArrayList<DataItem>())));
		assertSame(first, map.get(3));
		assertEquals(6, map.size());
		for (int ref : refs)
			assertEquals(ref, map.get(ref)._this_node_ref);
		// 4 lies between stored references and 10 above all of them; both give null.
		assertNull(map.get(4));
		assertNull(map.get(10));

		// remove returns the removed node, and a second remove of the same reference gives null
		// while the other five stay.
		assertEquals(7, map.remove(7)._this_node_ref);
		assertNull(map.remove(7));
		assertNull(map.get(7));
		assertEquals(5, map.size());
		assertEquals(8, map.get(8)._this_node_ref);
	}
}
