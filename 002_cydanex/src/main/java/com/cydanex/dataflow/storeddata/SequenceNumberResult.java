package com.cydanex.dataflow.storeddata;

import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;

/**
 * The first sequence number at or after a from time and the last at or before a to time, with
 * their times. An end not found holds the sentinels Integer.MAX_VALUE/Long.MAX_VALUE (from) or
 * Integer.MIN_VALUE/Long.MIN_VALUE (to), so sequenceInterval is empty unless both ends were found.
 */
public class SequenceNumberResult extends StoredDataResult {
    /** Nothing known yet. */
    public static final SequenceNumberResult unknown = make(Code.NotComplete,
            Integer.MAX_VALUE, Long.MAX_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE);
    /** No sequence number lies in the range. */
    public static final SequenceNumberResult empty = make(Code.Done,
            Integer.MAX_VALUE, Long.MAX_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE);
    public static final SequenceNumberResult error = make(Code.Error,
            Integer.MAX_VALUE, Long.MAX_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE);

    public final IntIntervals sequenceInterval;
    public final LongInterval timeInterval;
    public final int fromSeq;
    public final int toSeq;

    private SequenceNumberResult(Code code, int fromSeq, long fromTime, int toSeq, long toTime) {
        super(code);
        this.fromSeq = fromSeq;
        this.toSeq = toSeq;
        this.sequenceInterval = new IntIntervals(fromSeq, toSeq);
        this.timeInterval = new LongInterval(fromTime, toTime);
    }

    public static SequenceNumberResult make(Code code, int fromSeq, long fromTime, int toSeq, long toTime) {
        return new SequenceNumberResult(code, fromSeq, fromTime, toSeq, toTime);
    }

    /**
     * Merges two partial answers: the from end with the earlier time and the to end with the later
     * time win, so an end not found loses. The merge is NotComplete, or Error when either was Error
     * and neither end was found.
     */
    public static SequenceNumberResult update(SequenceNumberResult best, SequenceNumberResult next) {
        final SequenceNumberResult from =
                next.timeInterval.getFirst() < best.timeInterval.getFirst() ? next : best;
        final SequenceNumberResult to =
                next.timeInterval.getLast() > best.timeInterval.getLast() ? next : best;
        final boolean found = from.timeInterval.getFirst() != Long.MAX_VALUE
                || to.timeInterval.getLast() != Long.MIN_VALUE;
        return make((best.error() || next.error()) && !found ? Code.Error : Code.NotComplete,
                from.fromSeq, from.timeInterval.getFirst(), to.toSeq, to.timeInterval.getLast());
    }
}
