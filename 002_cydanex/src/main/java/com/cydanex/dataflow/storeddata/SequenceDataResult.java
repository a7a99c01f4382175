package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.IntIntervals;

import java.util.Collection;

/**
 * Sequence records and the sequence intervals they cover, including numbers for which no record
 * exists. data is never null.
 */
public class SequenceDataResult extends StoredDataResult {
    public final Collection<DataSequenceTimeBytes> data;
    public final IntIntervals intervals;

    public SequenceDataResult(Code code) {
        this(null, IntIntervals.empty, code);
    }

    public SequenceDataResult(Collection<DataSequenceTimeBytes> data, IntIntervals intervals, Code code) {
        super(code);
        this.data = CollectionUtils.getNonEmptyCollection(data);
        this.intervals = intervals;
    }

    @Override
    public String toString() {
        return code + " " + intervals + " " + data.size() + " items";
    }
}
