package com.cydanex.dataflow.data;

import java.util.Comparator;

/**
 * A record ordered by its sequence number.
 */
public interface IDataSequenceTime extends IData {
    public static final Comparator<IDataSequenceTime> sequenceComparator =
            Comparator.comparingLong(IDataSequenceTime::getSequence);

    public long getSequence();
}
