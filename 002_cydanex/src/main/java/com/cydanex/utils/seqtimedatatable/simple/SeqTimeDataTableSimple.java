/*
 * Keeps data items in an ArrayList sorted by ascending sequence, with at most one item per
 * sequence, and answers every query by a linear scan. insert walks to the first item whose
 * sequence is not smaller and either drops the new item as a duplicate or places it there. find
 * copies a run of neighbouring items starting at the first sequence in range. The time lookups
 * scan in sequence order, from the front or from the back, and compare only getTime.
 */
package com.cydanex.utils.seqtimedatatable.simple;

import com.cydanex.utils.StringUtils;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;

import java.util.ArrayList;
import java.util.List;

public class SeqTimeDataTableSimple implements ISeqTimeDataTable {
    private final ArrayList<DataItem> items = new ArrayList<>();

    @Override
    public void insert(DataItem item)
    {
        for (int i = 0; ; ++i) {
            if (i == items.size()) {
                items.add(item);
                break;
            }
            // Smaller sequences are skipped, so the item lands before the first larger one; with
            // sequences 1,3,5, inserting 4 stops at i=2 and gives 1,3,4,5.
            if (item.getSequence() > items.get(i).getSequence())
                continue;
            // An equal sequence keeps the stored item and silently drops the new one.
            if (item.getSequence() == items.get(i).getSequence())
                break;
            items.add(i, item);
            break;
        }
    }

    /*
     * Finds all items in interval [sequence_first, sequence_last].
     * If there're no such items, return null.
     * sequence_first <= sequence_last
     * */
    @Override
    public List<DataItem> find(int sequence_first, int sequence_last, int max_count)
    {
        int i, j;
        // i ends at the first item with sequence >= sequence_first, or at size when there is none.
        for (i = 0; ; ++i) {
            if (i == items.size()) {
                break;
            }
            if (items.get(i).getSequence() < sequence_first)
                continue;
            break;
        }
        for (j = i; ; ++j) {
            if (j == items.size()) {
                break;
            }
            // The count cap is checked before the range test, so a max_count of zero or less gives
            // no items; with sequences 1,3,5,7, find(2,6,10) yields [3,5] and find(2,6,1) yields
            // [3].
            if (j - i >= max_count) {
                break;
            }
            if (items.get(j).getSequence() > sequence_last) {
                break;
            }
        }
        // An empty result is null, not an empty list, also when i reached the end.
        if (i == j) {
            return null;
        } else {
            // The sublist is copied, so later inserts or clear do not change the returned list.
            return new ArrayList<>(items.subList(i, j));
        }
    }

    @Override
    public DataItem findFirst()
    {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public DataItem findLast()
    {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public DataItem findFirstNotBefore(long time)
    {
        int i;
        for (i = 0; ; ++i) {
            if (i >= items.size()) {
                return null;
            }
            // Returns the first item in sequence order whose time is at least the given time.
            if (items.get(i).getTime() < time) {
                continue;
            }
            return items.get(i);
        }
    }

    @Override
    public DataItem findLastNotAfter(long time)
    {
        int i;
        for (i = items.size() - 1; ; --i) {
            if (i < 0) {
                return null;
            }
            // Returns the last item in sequence order whose time is at most the given time.
            if (items.get(i).getTime() > time) {
                continue;
            }
            return items.get(i);
        }
    }

    @Override
    public String toString()
    {
        return StringUtils.merge(items, " ");
    }

    @Override
    public void clear()
    {
        items.clear();
    }
}
