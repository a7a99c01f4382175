/*
 * Provider with no data that answers every query at once with nothing. It gives an unknown
 * sequence interval, a Done sequence result with no records, and null latest data coded
 * NotComplete. Its identifier and status are fixed strings.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;

public class StoredDataProviderEmpty extends AbstractStoreDataProvider {
    public StoredDataProviderEmpty() {

    }

    @Override
    public String getIdentifier() {
        return "Empty";
    }

    @Override
    public String getRequestStatus(boolean reset_counter) {
        return "empty";
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor type_descriptor, long fromTime, long toTime) {
        return SequenceNumberResult.unknown;
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor type_descriptor, IntIntervals history, int max) {
        return new SequenceDataResult(StoredDataResult.Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor type_descriptor) {
        return new LatestDataResult(null, StoredDataResult.Code.NotComplete);
    }
}
