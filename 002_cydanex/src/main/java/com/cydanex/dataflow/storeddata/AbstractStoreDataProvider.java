/*
 * Base for stored-data providers that handles the time-bounded getSequenceData by logging that
 * time filtering is missing and delegating to the history-only overload, so time1 and time2 are
 * ignored.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;

public abstract class AbstractStoreDataProvider implements IStoredDataProvider {
    protected static final Logger logger = Logger.getLogger(AbstractStoreDataProvider.class);

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor type_descriptor, long time1, long time2, IntIntervals history, int max) {
        logger.info("getSequenceData by time is not implemented yet");
        return getSequenceData(type_descriptor, history, max);
    }
}
