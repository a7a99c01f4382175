package com.cydanex.utils.seqtimedatatable;

import java.util.List;

/**
 * A table of items ordered by sequence, each with a time and data.
 */
public interface ISeqTimeDataTable
{
    public void insert(DataItem item) throws SeqTimeDataTableException;
    /**
     * Items from first to last inclusive, at most max_count of them; null when none lies there.
     */
    public List<DataItem> find(int sequence_first, int sequence_last, int max_count) throws SeqTimeDataTableException;
    public DataItem findFirst() throws SeqTimeDataTableException;
    public DataItem findLast() throws SeqTimeDataTableException;
    public DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException;
    public DataItem findLastNotAfter(long time) throws SeqTimeDataTableException;
    public void clear() throws SeqTimeDataTableException;
}
