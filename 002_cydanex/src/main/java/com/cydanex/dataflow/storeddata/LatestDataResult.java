package com.cydanex.dataflow.storeddata;

import com.cydanex.dataflow.data.DataLatestBytes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Latest records, at most one per identifier. data is never null.
 */
public class LatestDataResult extends StoredDataResult {
    public final Collection<DataLatestBytes> data;

    /**
     * data is copied, since callers pass the values of a map that they go on changing.
     */
    public LatestDataResult(Collection<DataLatestBytes> data, Code code) {
        super(code);
        this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    /**
     * Merges data into map by identifier. A record replaces an entry only when it is strictly
     * newer, so on equal timestamps the entry already there is kept.
     */
    public static void updateMap(Map<UUID, DataLatestBytes> map, Collection<DataLatestBytes> data) {
        for (DataLatestBytes d : data) {
            DataLatestBytes cur = map.get(d.getIdentifier());
            if (cur == null || d.getTimestamp() > cur.getTimestamp()) {
                map.put(d.getIdentifier(), d);
            }
        }
    }
}
