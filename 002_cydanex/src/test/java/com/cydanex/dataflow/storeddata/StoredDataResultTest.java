/*
 * Checks how StoredDataResult helpers merge partial answers. update combines two sequence number
 * results, keeping the earlier from end and the later to end, and reports an error only if neither
 * side found anything. LatestDataResult.updateMap keeps one record per identifier.
 */
package com.cydanex.dataflow.storeddata;

import static com.cydanex.dataflow.storeddata.SequenceNumberResult.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.storeddata.StoredDataResult.Code;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class StoredDataResultTest {
    @Test
    void updateTakesTheNearerEndOfEachAnswer() {
        // make takes the code, from sequence, from time, to sequence and to time. MIN_VALUE to
        // ends mean only the from end is known.
        SequenceNumberResult fromOnly = make(Code.NotComplete, 3, 300, Integer.MIN_VALUE, Long.MIN_VALUE);
        SequenceNumberResult later = make(Code.NotComplete, 4, 400, 10, 1000);
        // From ends 3 and 4 give 3 at time 300, and to ends MIN_VALUE and 10 give 10 at time 1000,
        // so the result is 3..10 over 300..1000.
        SequenceNumberResult r = update(update(unknown, fromOnly), later);
        assertFalse(r.done() || r.error());
        assertEquals(new IntIntervals(3, 10), r.sequenceInterval);
        assertEquals(new LongInterval(300, 1000), r.timeInterval);

        // From 2 at 200 is earlier and replaces 3, while to 9 at 900 falls inside and leaves 10 at
        // 1000.
        r = update(r, make(Code.NotComplete, 2, 200, 9, 900));
        assertEquals(new IntIntervals(2, 10), r.sequenceInterval);
        assertEquals(new LongInterval(200, 1000), r.timeInterval);
    }

    @Test
    void updateIsErrorOnlyWhenNothingWasFound() {
        assertTrue(update(unknown, error).error());
        assertTrue(update(error, unknown).error());
        // Error merged with a result that holds a from end is no longer an error.
        assertFalse(update(error, make(Code.NotComplete, 3, 300, Integer.MIN_VALUE, Long.MIN_VALUE)).error());
        assertTrue(unknown.sequenceInterval.isEmpty());
    }

    @Test
    void updateMapKeepsTheEntryOnEqualTimestamps() {
        UUID id = new UUID(1, 2);
        DataLatestBytes first = new DataLatestBytes(id, 100, null);
        Map<UUID, DataLatestBytes> map = new HashMap<>();
        // Both records have timestamp 100; the one already in the map stays, so assertSame sees
        // the first object, which has null bytes.
        LatestDataResult.updateMap(map, List.of(first, new DataLatestBytes(id, 100, new byte[] {1})));
        assertSame(first, map.get(id));
    }
}
