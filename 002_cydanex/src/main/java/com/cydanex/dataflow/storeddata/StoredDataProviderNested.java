/*
 * Combines several providers into one by asking them in constructor order, stopping early when a
 * provider's result reports done(). Each lookup bumps a shared atomic request counter, which
 * getRequestStatus reports and may reset. The identifier and status strings wrap those of the
 * child providers. Sequence data comes from the first provider that returns any records, while
 * latest data is merged across providers.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderNested extends AbstractStoreDataProvider {
    private static final Logger logger = Logger.getLogger(StoredDataProviderNested.class);

    private final List<IStoredDataProvider> providers;
    private final AtomicInteger request_count;

    public StoredDataProviderNested(IStoredDataProvider... providers) {
        this.providers = new ArrayList<>();
        request_count = new AtomicInteger();
        for (IStoredDataProvider provider : providers) {
            this.providers.add(provider);
        }
    }

    @Override
    public String getIdentifier() {
        String ret = "Nested [";
        boolean first = true;
        for (IStoredDataProvider sdp : providers) {
            if (first) first = false; else ret += ", ";
            ret += sdp.getIdentifier();
        }
        return ret + "]";
    }

    @Override
    public String getRequestStatus(boolean reset_counter) {
        // getAndSet(0) reads and clears the counter in one atomic step; reset_counter is also
        // passed to each child's getRequestStatus.
        String ret = "nested " + (reset_counter ? request_count.getAndSet(0) : request_count.get()) + " [";
        boolean first = true;
        for (IStoredDataProvider sdp : providers) {
            if (first) first = false; else ret += ", ";
            ret += sdp.getRequestStatus(reset_counter);
        }
        return ret + "]";
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor type_descriptor, long fromTime, long toTime) {
        request_count.incrementAndGet();

        SequenceNumberResult best = SequenceNumberResult.unknown;
        for (IStoredDataProvider provider : providers) {
            logger.debug("Request from " + provider.getIdentifier() + ": " + TimeUtils.formatDate(fromTime) + " <= data <= " + TimeUtils.formatDate(toTime));
            SequenceNumberResult upd = provider.getSequenceInterval(type_descriptor, fromTime, toTime);
            // A done result ends the search at once; otherwise partial answers are folded together
            // with SequenceNumberResult.update, and the merge is returned after all providers are
            // asked.
            if (upd.done()) {
                return upd;
            }
            best = SequenceNumberResult.update(best, upd);
        }
        return best;
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor type_descriptor, IntIntervals history, int max) {
        if (history.isEmpty() || max <= 0 || providers.isEmpty()) {
            // Nothing requested, or no providers to ask.
            return new SequenceDataResult(StoredDataResult.Code.Done);
        }

        // Counted only after the empty-request check above, so trivial calls do not show in the
        // status.
        request_count.incrementAndGet();

        boolean error_return = false;
        for (IStoredDataProvider provider : providers) {
            logger.debug("Request from " + provider.getIdentifier() + ": " + history + " max " + max);
            SequenceDataResult res = provider.getSequenceData(type_descriptor, history, max);
            // A failing provider is skipped so a later one can still serve the data; the error
            // only matters if no provider returns records.
            if (res.error()) {
                error_return = true;
                continue;
            }
            if (!res.data.isEmpty()) {
                // Only this provider's records are returned, and the intervals they cover are
                // removed from history to choose the code. For example, if history is 0..99 and
                // the records cover 0..49, then 50..99 remains, the result is NotComplete, and the
                // rest is not fetched here.
                history = IntIntervals.subtract(history, res.intervals);
                return new SequenceDataResult(res.data, res.intervals, history.isEmpty() ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
            }
        }
        return new SequenceDataResult(error_return ? StoredDataResult.Code.Error : StoredDataResult.Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor type_descriptor) {
        request_count.incrementAndGet();

        boolean error_return = false;
        Map<UUID, DataLatestBytes> map = new HashMap<>();
        for (IStoredDataProvider provider : providers) {
            LatestDataResult res = provider.getLatestData(type_descriptor);
            // A done() result is returned as it stands, dropping anything merged from earlier
            // providers.
            if (res.done()) {
                return res;
            }
            if (res.error()) {
                error_return = true;
                continue;
            }
            LatestDataResult.updateMap(map, res.data);
        }

        // Error is reported only when some provider failed and nothing was merged; otherwise the
        // merged values, possibly none, go back as NotComplete.
        if (error_return && map.isEmpty()) {
            return new LatestDataResult(null, StoredDataResult.Code.Error);
        }

        return new LatestDataResult(map.values(), StoredDataResult.Code.NotComplete);
    }
}
