/*
 * Runs the same checks against three ISeqTimeDataTable implementations, chosen by name: the simple
 * table, the in-memory B-tree and the memory-and-disk B-tree, whose nodes live in a temp
 * directory. Each item's time is its sequence times 10, so sequence lookups and time lookups can
 * be checked against each other. The checks cover repeated sequences, range finds with a count
 * limit, nearest-time lookups, clear, and enough inserts to make the trees split.
 */
package com.cydanex.utils.seqtimedatatable;

import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.utils.seqtimedatatable.btreemem.SeqTimeDataTableBTreeMem;
import com.cydanex.utils.seqtimedatatable.btreememdisk.NodeManager;
import com.cydanex.utils.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;
import com.cydanex.utils.seqtimedatatable.simple.SeqTimeDataTableSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SeqTimeDataTableTest
{
    static DataItem item(int seq)
    {
        // The first payload byte is the sequence, so items with different sequences never compare
        // equal.
        return new DataItem(seq, seq * 10L, new byte[]{(byte)seq, 1, 2, 3});
    }

    private static List<Integer> seqs(List<DataItem> items)
    {
        // null is passed through so that a find that returns null can be told apart from one that
        // returns an empty list.
        if (items == null)
            return null;
        List<Integer> r = new ArrayList<>();
        for (DataItem d : items)
            r.add(d.getSequence());
        return r;
    }

    @ParameterizedTest
    @ValueSource(strings = {"simple", "mem", "disk"})
    void tableThroughInterface(String kind, @TempDir File dir) throws Exception
    {
        // A disk leaf of 104 bytes holds five items (4 + 5 * 20), as a memory leaf does.
        ISeqTimeDataTable table = kind.equals("simple") ? new SeqTimeDataTableSimple()
            : kind.equals("mem") ? new SeqTimeDataTableBTreeMem()
            : new SeqTimeDataTableBTreeMemDisk(new NodeManager(dir, 100, 104));
        for (int seq : new int[]{5, 1, 4, 2})
            table.insert(item(seq));
        table.insert(new DataItem(4, 999, new byte[]{9})); // same sequence: dropped
        table.insert(item(3));

        assertEquals(List.of(1, 2, 3, 4, 5), seqs(table.find(0, 9, 10)));
        // The result is item(4) and not the time-999 item, so the first item stored for a sequence
        // is the one kept.
        assertEquals(List.of(item(4)), table.find(4, 4, 10));
        // The third argument caps how many items come back: sequences 2..5 exist, but only 2 and 3
        // are returned.
        assertEquals(List.of(2, 3), seqs(table.find(2, 5, 2)));
        // No sequence falls in 6..9, and find gives null rather than an empty list.
        assertNull(table.find(6, 9, 10));
        // Times run from 10 to 50, so 25 lies between 20 and 30: first not before gives item 3,
        // last not after gives item 2, and an exact 30 matches item 3.
        assertEquals(item(3), table.findFirstNotBefore(25));
        assertEquals(item(3), table.findFirstNotBefore(30));
        assertEquals(item(2), table.findLastNotAfter(25));
        // 51 is past the last time, 50, and 9 is before the first, 10.
        assertNull(table.findFirstNotBefore(51));
        assertNull(table.findLastNotAfter(9));

        table.clear();
        assertNull(table.find(0, 9, 10));
        // Enough items, out of order, to split the trees' nodes several times.
        for (int i = 1; i <= 40; i++)
            table.insert(item(i * 7 % 41));
        // As 41 is prime, i * 7 % 41 for i = 1..40 yields each of 1..40 once, in the order 7, 14,
        // 21, 28, 35, 1 and so on.
        assertEquals(item(1), table.findFirst());
        assertEquals(item(40), table.findLast());
        for (int s = 1; s <= 40; s++)
        {
            assertEquals(List.of(item(s)), table.find(s, s, 10));
            assertEquals(item(s), table.findFirstNotBefore(s * 10L));
            assertEquals(item(s), table.findLastNotAfter(s * 10L));
            // Times before, between and after the nodes' time ranges.
            assertEquals(item(s), table.findFirstNotBefore(s * 10L - 5));
            assertEquals(item(s), table.findLastNotAfter(s * 10L + 5));
        }
        // Held sequences under times outside their nodes' ranges are dropped and widen no range.
        table.insert(new DataItem(1, 1000, new byte[]{9}));
        table.insert(new DataItem(40, 0, new byte[]{9}));
        // 395 lies between 390 and 400, and 15 between 10 and 20, so neither time 0 nor time 1000
        // was taken in.
        assertEquals(item(40), table.findFirstNotBefore(395));
        assertEquals(item(1), table.findLastNotAfter(15));
    }
}
