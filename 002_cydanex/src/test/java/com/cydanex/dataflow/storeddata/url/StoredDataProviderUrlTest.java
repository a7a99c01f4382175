/*
 * Writes a stream file of sequence and latest blocks and checks the answers of
 * StoredDataProviderUrl. Ranges inside the data finish as done, and ranges running past it stay
 * not complete. maxCount cuts sequence data, and latest data is merged over every block. A file
 * cut short gives an error. StoredDataProviderNested takes sequence answers from the first
 * provider that has data and merges latest data from all of its providers.
 */
package com.cydanex.dataflow.storeddata.url;

import static com.cydanex.dataflow.storeddata.url.StreamFiles.seqBlock;
import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataProviderEmpty;
import com.cydanex.dataflow.storeddata.StoredDataProviderNested;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;

import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class StoredDataProviderUrlTest {
    static final UUID E = new UUID(1, 1), R = new UUID(2, 2);
    static final UUID ID1 = new UUID(3, 1), ID2 = new UUID(3, 2), ID3 = new UUID(3, 3);
    static final TypeDescriptor A = new TypeDescriptor(E, 0x20000001);
    static final TypeDescriptor B = new TypeDescriptor(E, R, 0x20000001);
    static final TypeDescriptor L = new TypeDescriptor(E, 0x10000001);

    @TempDir
    Path dir;

    /**
     * A null payload gives a record with null bytes.
     */
    static DataLatestBytes latest(UUID id, long t, String payload) {
        return new DataLatestBytes(id, t, payload == null ? null : payload.getBytes());
    }

    /** A: 1..5 and 6..10 (sequence s at time s*100), B (with race): 1..3, L: two latest blocks. */
    URL stream() throws Exception {
        // A is split over two blocks with L and B between them, so some requests must read past
        // unrelated blocks.
        return StreamFiles.write(dir.resolve("s.bin"),
                seqBlock(A, 1, 5),
                new LatestDataBlock(L, List.of(latest(ID1, 100, "a"), latest(ID2, 200, null))),
                seqBlock(B, 1, 3),
                seqBlock(A, 6, 10),
                new LatestDataBlock(L, List.of(latest(ID1, 300, "b"), latest(ID2, 150, "c"))));
    }

    static List<Long> seqs(Collection<DataSequenceTimeBytes> data) {
        return data.stream().map(DataSequenceTimeBytes::getSequence).collect(Collectors.toList());
    }

    /**
     * assertNull on put fails if an identifier appears twice, so the map proves one record per
     * identifier.
     */
    static Map<UUID, DataLatestBytes> byId(LatestDataResult r) {
        Map<UUID, DataLatestBytes> m = new HashMap<>();
        for (DataLatestBytes d : r.data)
            assertNull(m.put(d.getIdentifier(), d));
        return m;
    }

    @Test
    void sequenceIntervalIsDoneInsideTheDataAndNotCompletePastIt() throws Exception {
        StoredDataProviderUrl p = new StoredDataProviderUrl(stream());
        // Sequence s lies at time s*100. In 250..750 the first record is 3 at 300 and the last is
        // 7 at 700.
        SequenceNumberResult r = p.getSequenceInterval(A, 250, 750);
        assertTrue(r.done());
        assertEquals(new IntIntervals(3, 7), r.sequenceInterval);
        assertEquals(new LongInterval(300, 700), r.timeInterval);
        // Asked during and after the pass that builds the summary: the to end comes from it.
        for (int i = 0; i < 2; i++) {
            // 5000 lies past the last record, 10 at 1000, so the answer stops at 10 and is neither
            // done nor an error.
            r = p.getSequenceInterval(A, 250, 5000);
            assertFalse(r.done() || r.error());
            assertEquals(new IntIntervals(3, 10), r.sequenceInterval);
            assertEquals(new LongInterval(300, 1000), r.timeInterval);
        }
    }

    @Test
    void sequenceDataGivesWhatWasAskedAndMaxCountCutsIt() throws Exception {
        StoredDataProviderUrl p = new StoredDataProviderUrl(stream());
        // 4..7 spans both A blocks, with 4 and 5 in the first block and 6 and 7 in the second.
        SequenceDataResult r = p.getSequenceData(A, new IntIntervals(4, 7), 100);
        assertTrue(r.done());
        assertEquals(List.of(4L, 5L, 6L, 7L), seqs(r.data));
        assertEquals(new IntIntervals(4, 7), r.intervals);
        // The third record is sequence 6, and its payload is the single byte 6.
        assertArrayEquals(new byte[] {6}, ((List<DataSequenceTimeBytes>) r.data).get(2).getBytes());

        // B holds 1..3, but maxCount 2 cuts the answer to 1..2 and leaves it not done.
        r = p.getSequenceData(B, new IntIntervals(1, 3), 2);
        assertFalse(r.done() || r.error());
        assertEquals(List.of(1L, 2L), seqs(r.data));
        assertEquals(new IntIntervals(1, 2), r.intervals);
    }

    @Test
    void latestDataMergesEveryBlockAndMissingDescriptorFinishesAtOnce() throws Exception {
        StoredDataProviderUrl p = new StoredDataProviderUrl(stream());
        // ID1 appears at 100 and at 300, so 300 with payload b wins. ID2 appears at 200 with no
        // payload and at 150 with c, so the later 200 wins even without bytes.
        LatestDataResult r = p.getLatestData(L);
        assertFalse(r.done() || r.error());
        Map<UUID, DataLatestBytes> m = byId(r);
        assertEquals(2, m.size());
        assertEquals(300, m.get(ID1).getTimestamp());
        // A record without payload has size 24, and b adds one byte.
        assertEquals(24 + 1, m.get(ID1).size());
        assertEquals(200, m.get(ID2).getTimestamp());
        assertEquals(24, m.get(ID2).size());

        // After the one request so far, the status ends with 1.
        assertTrue(p.getRequestStatus(true).endsWith(" 1"));
        // The file has no block for type 0x20000002, so the answer is done and empty.
        SequenceDataResult s = p.getSequenceData(new TypeDescriptor(E, 0x20000002), new IntIntervals(1, 5), 10);
        assertTrue(s.done());
        assertTrue(s.data.isEmpty());
        assertTrue(p.getRequestStatus(false).endsWith(" 0"));
    }

    @Test
    void streamCutInsideABlockGivesTheError() throws Exception {
        URL url = stream();
        try (RandomAccessFile f = new RandomAccessFile(dir.resolve("s.bin").toFile(), "rw")) {
            // Dropping the last 3 bytes leaves the final latest block incomplete. Latest data
            // reads every block, so it reaches the cut and reports the error.
            f.setLength(f.length() - 3);
        }
        StoredDataProviderUrl p = new StoredDataProviderUrl(url);
        assertTrue(p.getLatestData(L).error());
    }

    @Test
    void nestedTakesTheFirstProviderWithDataAndMergesLatest() throws Exception {
        // The second file holds an older ID1 at 250 and a new identifier, ID3.
        URL other = StreamFiles.write(dir.resolve("t.bin"),
                new LatestDataBlock(L, List.of(latest(ID1, 250, "x"), latest(ID3, 50, "y"))));
        // Providers are given in order: the empty one first, then the full stream, then the second
        // file.
        StoredDataProviderNested n = new StoredDataProviderNested(new StoredDataProviderEmpty(),
                new StoredDataProviderUrl(stream()), new StoredDataProviderUrl(other));

        // 1..12 is asked but only 1..10 exist, so the stream provider answers with ten records,
        // not complete.
        SequenceDataResult s = n.getSequenceData(A, new IntIntervals(1, 12), 100);
        assertFalse(s.done() || s.error());
        assertEquals(10, s.data.size());
        assertEquals(new IntIntervals(1, 10), s.intervals);

        assertTrue(n.getSequenceInterval(A, 250, 750).done());

        // ID1 at 300 from the stream beats 250 from the second file, and ID3 comes only from the
        // second file, so there are three identifiers.
        LatestDataResult l = n.getLatestData(L);
        assertFalse(l.done() || l.error());
        Map<UUID, DataLatestBytes> m = byId(l);
        assertEquals(3, m.size());
        assertEquals(300, m.get(ID1).getTimestamp());
        assertEquals(50, m.get(ID3).getTimestamp());
    }
}
