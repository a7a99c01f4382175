/*
 * Contract for a source of stored data keyed by TypeDescriptor: it reports an identifier and a
 * request status, maps a time range to sequence numbers, returns sequence records for requested
 * intervals up to max, and returns latest values.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;

public interface IStoredDataProvider {
    public String getIdentifier();
    public String getRequestStatus(boolean reset_counter);
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime);
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals history, int max);
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, long time1, long time2, IntIntervals history, int max);
    public LatestDataResult getLatestData(TypeDescriptor descriptor);
}
