/*
 * Resolves a time window into a sequence range: the first sequence at or after fromTime and the
 * last at or before toTime. Each end has its own state: FindBest while only block summaries are
 * known, FindTrue once a summary shows a block holding the bound, and FoundTrue after that block's
 * items are scanned. setInfo works from the summary and process from real blocks, and both fold
 * candidates into the shared res fields that finishResult reports.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;

import java.util.Collection;

public class FirstLastRequest extends Request {
    private final long fromTime;
    private final long toTime;
    
    private enum State { FindBest, FindTrue, FoundTrue };
    /**
     * If nothing qualifies, these starting values reach finishResult unchanged; for example,
     * resFromSeq stays Integer.MAX_VALUE.
     */
    private int resFromSeq = Integer.MAX_VALUE;
    private int resToSeq = Integer.MIN_VALUE;
    private long resFromTime = Long.MAX_VALUE;
    private long resToTime = Long.MIN_VALUE;
    private State fromState = State.FindBest;
    private State toState = State.FindBest;
    private boolean hasInfo = false;
    
    public FirstLastRequest(TypeDescriptor descriptor, long fromTime,
            long toTime) {
        super(descriptor);
        this.fromTime = fromTime;
        this.toTime = toTime;
    }
    
    @Override
    boolean setInfo(TypeInfo info) {
        hasInfo = true;
        final Collection<TypeInfo.SeqTimeInfo> seqTimeList = 
            info.getSeqTimeList();

        if (fromState == State.FindBest) {
            for (TypeInfo.SeqTimeInfo sti : seqTimeList) {
                // A block covers the start if fromTime lies in its time span, or if fromTime is
                // earlier than a block whose first sequence is 0 or below; either way only a scan
                // of that block gives the exact start.
                if (sti.earliest <= fromTime && fromTime <= sti.latest ||
                        fromTime < sti.earliest && sti.first <= 0) {
                    fromState = State.FindTrue;
                    break;
                }
                // Otherwise keep the earliest block starting at or after fromTime. Example: with
                // fromTime 100 and blocks spanning 50..90 (first 1) and 120..200 (first 40),
                // neither covers 100, so resFromTime becomes 120 and resFromSeq 40.
                if (fromTime <= sti.earliest && sti.earliest < resFromTime) {
                    resFromTime = sti.earliest;
                    resFromSeq = sti.first;
                }
            }
        }
        if (toState == State.FindBest) {
            for (TypeInfo.SeqTimeInfo sti : seqTimeList) {
                if (sti.earliest <= toTime && toTime <= sti.latest ||
                        toTime > sti.latest && sti.last >= Integer.MAX_VALUE) {
                    toState = State.FindTrue;
                    break;
                }
                // This mirrors the start: keep the latest block ending at or before toTime, unless
                // some block covers toTime or toTime lies past a block whose last sequence is
                // Integer.MAX_VALUE or more.
                if (resToTime < sti.latest && sti.latest <= toTime) {
                    resToTime = sti.latest;
                    resToSeq = sti.last;
                }
            }
        }
        
        // The request is settled only when no end still waits for a covering block to be scanned.
        return (fromState == State.FindBest || fromState == State.FoundTrue) &&
            (toState == State.FindBest || toState == State.FoundTrue);
    }

    @Override
    boolean process(Block block) {    
        final SequenceDataBlock sdb = (SequenceDataBlock)block;
        // Uses the same cover test as setInfo, but on the real block, so it also works before any
        // summary exists; the minimum over items at or after fromTime carries across blocks.
        if (sdb.getEarliest() <= fromTime && fromTime <= sdb.getLatest() ||
                fromTime < sdb.getEarliest() && sdb.getFirst() <= 0) {
            for (DataSequenceTimeBytes d: sdb.getData()) {
                if (fromTime <= d.getTime() && d.getTime() < resFromTime) {
                    resFromTime = d.getTime();
                    resFromSeq = (int)d.getSequence();
                }
            }
            fromState = State.FoundTrue;
        }
        
        if (sdb.getEarliest() <= toTime && toTime <= sdb.getLatest() ||
                toTime > sdb.getLatest() && sdb.getLast() >= Integer.MAX_VALUE) {
            for (DataSequenceTimeBytes d: sdb.getData()) {
                if (resToTime < d.getTime() && d.getTime() <= toTime) {
                    resToTime = d.getTime();
                    resToSeq = (int)d.getSequence();
                }
            }
            toState = State.FoundTrue;
        }
                
        // After setInfo an end left in FindBest is settled by the summary, as setInfo returns.
        return hasInfo ? fromState != State.FindTrue && toState != State.FindTrue :
            fromState == State.FoundTrue && toState == State.FoundTrue;
    }

    @Override
    SequenceNumberResult errorResult() {
        return SequenceNumberResult.error;
    }

    @Override
    public SequenceNumberResult finishResult() {
        return SequenceNumberResult.make((fromState == State.FoundTrue &&
            toState == State.FoundTrue) ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete,
            resFromSeq, resFromTime, resToSeq, resToTime);
    }

    @Override
    public String toString() {
        return "getSequenceNumber " + getDescriptor();
    }
}
