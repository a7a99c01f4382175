/*
 * Tests DataCache, which answers sequence and latest queries from live records, an on-disk cache
 * and an optional stored stream file. start wires a DataCache to an ascii dump replayed as live
 * data and, when asked, to a stream-file provider. It subscribes before starting the service loop
 * on a daemon thread, and the test thread then reads relayed records from queues. fetch repeats
 * sequence requests the way a client does, and opens counts stream reads, so each test can tell
 * cache answers from stream answers. The last two tests drive LatestTypeCache, SequenceTypeCache
 * and StoredDataProviderStorage directly.
 */
package com.cydanex.dataflow.cache;

import static com.cydanex.dataflow.storeddata.url.StreamFiles.seqBlock;
import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult.Code;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.dataflow.storeddata.url.StreamFiles;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;
import com.cydanex.utils.seqtimedatatable.simple.SeqTimeDataTableSimple;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class DataCacheTest {
    /**
     * Fixed UUIDs give every run the same identifiers.
     */
    static final UUID E = new UUID(1, 1), ID1 = new UUID(3, 1), ID2 = new UUID(3, 2), ID3 = new UUID(3, 3);
    /**
     * By the top four bits of their ids, A is a sequence-time type and L a latest type.
     */
    static final TypeDescriptor A = new TypeDescriptor(E, 0x20000001);
    static final TypeDescriptor L = new TypeDescriptor(E, 0x10000001);

    /**
     * Live: A 11..13 at 1100..1300 ms, L ID1 and ID2 at 5000, a reconnect, then A 15, 16 at 1500,
     * 1600. The first data line plays 200 ms after "connected".
     */
    static final List<String> DUMP = List.of(
            "1000 connected",
            "21000 20000001 01-01-1970 00:00:01.100 11 " + E + " 0b",
            "21100 20000001 01-01-1970 00:00:01.200 12 " + E + " 0c",
            "21200 20000001 01-01-1970 00:00:01.300 13 " + E + " 0d",
            "21300 10000001 01-01-1970 00:00:05.000 " + ID1 + " " + E + " aa",
            "21400 10000001 01-01-1970 00:00:05.000 " + ID2 + " " + E + " bb",
            "21500 disconnected",
            "21600 connected",
            "21700 20000001 01-01-1970 00:00:01.500 15 " + E + " 0f",
            "21800 20000001 01-01-1970 00:00:01.600 16 " + E + " 10");

    @TempDir
    Path dir;

    final IOService service = new IOService();
    /**
     * Released by the first connected callback from the cache.
     */
    final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Records for A go to seqs, and records for any other subscribed descriptor go to latest.
     */
    final BlockingQueue<byte[]> seqs = new LinkedBlockingQueue<>(), latest = new LinkedBlockingQueue<>();
    StoredDataProviderUrl url;

    static DataLatestBytes latest(UUID id, long t, String payload) {
        return new DataLatestBytes(id, t, payload.getBytes());
    }

    /**
     * A DataCache over the ascii dump and, withStream, a stream of A 1..10 (times 100..1000) and L;
     * subscribed to the given descriptors before the service runs.
     */
    DataCache start(boolean withStream, TypeDescriptor... subscribe) throws Exception {
        Path dump = Files.write(dir.resolve("dump.txt"), DUMP);
        // url stays null without the stream, so opens may only be called when withStream is true.
        url = !withStream ? null : new StoredDataProviderUrl(StreamFiles.write(dir.resolve("s.bin"),
                seqBlock(A, 1, 10),
                new LatestDataBlock(L, List.of(latest(ID1, 300, "s1"), latest(ID2, 9000, "s2"), latest(ID3, 100, "s3")))));
        // The cache directory lies under the per-test temp dir, so each test starts with an empty
        // on-disk cache.
        DataCache cache = new DataCache(service, new LiveDataProviderAscii(service, dump.toFile()), url,
                new CacheAllFeatures(), dir.resolve("cache").toFile(), 2, 64);
        cache.addConnectionListener(new IConnectionListener() {
            public void connected() { connected.countDown(); }
            public void disconnected() { }
            public void connectError(String message) { }
        });
        for (TypeDescriptor d : subscribe)
            cache.subscribe(d, (d == A ? seqs : latest)::add);
        Thread io = new Thread(service::run, "io");
        io.setDaemon(true);
        io.start();
        return cache;
    }

    /**
     * Each poll waits up to five seconds, and the failure message names the index of the record
     * that did not arrive.
     */
    static List<byte[]> take(BlockingQueue<byte[]> q, int n) throws InterruptedException {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] b = q.poll(5, TimeUnit.SECONDS);
            assertNotNull(b, "live record " + i);
            out.add(b);
        }
        return out;
    }

    static List<Long> seqsOf(Iterable<DataSequenceTimeBytes> data) {
        List<Long> out = new ArrayList<>();
        data.forEach(d -> out.add(d.getSequence()));
        return out;
    }

    /** Asks again for what is missing until the answer is Done, as a client does. */
    static List<DataSequenceTimeBytes> fetch(DataCache cache, IntIntervals want) {
        List<DataSequenceTimeBytes> out = new ArrayList<>();
        // Allows at most ten rounds; each round drops the intervals the answer covered from what
        // is still wanted, and a Done answer ends the loop.
        for (int i = 0; i < 10; i++) {
            SequenceDataResult r = cache.getSequenceData(A, want, 100);
            assertFalse(r.error());
            out.addAll(r.data);
            if (r.done())
                return out;
            want = IntIntervals.subtract(want, r.intervals);
        }
        fail("no Done answer for " + want);
        return out;
    }

    int opens() {
        // Takes the number after the last space of the provider's request status, which the tests
        // read as how many times the stream was opened.
        String s = url.getRequestStatus(false);
        return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
    }

    @Test
    void liveRecordsAreRelayedCachedAndAnsweredWithoutTheUpstream() throws Exception {
        DataCache cache = start(true, A, L);
        // Waits for the replay's first connected line before reading relayed records.
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        List<DataSequenceTimeBytes> live = new ArrayList<>();
        for (byte[] b : take(seqs, 5))
            live.add(new DataSequenceTimeBytes(ByteBuffer.wrap(b), b.length));
        // 14 never appears, because the dump goes from 13 to 15 across the reconnect.
        assertEquals(List.of(11L, 12L, 13L, 15L, 16L), seqsOf(live));
        // Record 12 is stamped 00:00:01.200, so its time is 1200 ms since the epoch.
        assertEquals(1200, live.get(1).getTime());
        take(latest, 2);

        // Sequences 11 to 13 were cached from live data, and opens stays 0, so the stream was
        // never read.
        List<DataSequenceTimeBytes> r = fetch(cache, new IntIntervals(11, 13));
        assertEquals(List.of(11L, 12L, 13L), seqsOf(r));
        assertArrayEquals(new byte[] {12}, r.get(1).getBytes());
        // The times 1100 to 1300 map to sequences 11 to 13, answered from the cache.
        SequenceNumberResult n = cache.getSequenceInterval(A, 1100, 1300);
        assertTrue(n.done());
        assertEquals(new IntIntervals(11, 13), n.sequenceInterval);
        assertEquals(new LongInterval(1100, 1300), n.timeInterval);
        assertEquals(0, opens());
        try (var w = Files.walk(dir.resolve("cache"))) {
            assertTrue(w.anyMatch(Files::isRegularFile), "with two memory nodes the table spills to disk");
        }

        // The reconnect leaves 1301..1499 unclaimed, so this range goes on to the stream.
        assertFalse(cache.getSequenceInterval(A, 1350, 1450).done());
        assertEquals(1, opens());

        // Latest: the stream's ID2 is newer than the live one, the live ID1 newer than the stream's.
        for (int i = 0; i < 2; i++) {
            LatestDataResult l = cache.getLatestData(L);
            assertEquals(i == 1, l.done());
            Map<UUID, DataLatestBytes> m = new HashMap<>();
            for (DataLatestBytes d : l.data)
                assertNull(m.put(d.getIdentifier(), d));
            assertEquals(3, m.size());
            assertEquals(5000, m.get(ID1).getTimestamp());
            assertEquals(9000, m.get(ID2).getTimestamp());
            // ID3 exists only in the stream, at 100.
            assertEquals(100, m.get(ID3).getTimestamp());
            assertEquals(2, opens());
        }
    }

    @Test
    void streamOnlyDataPassesTheGateOnceAndIsThenAnsweredFromTheCache() throws Exception {
        DataCache cache = start(true);
        // Both ranges are read in a single stream open, and repeating 2 to 4 is answered from the
        // cache without another.
        assertEquals(List.of(2L, 3L, 4L, 6L, 7L), seqsOf(fetch(cache, IntIntervals.union(new IntIntervals(2, 4), new IntIntervals(6, 7)))));
        assertEquals(1, opens());
        assertEquals(List.of(2L, 3L, 4L), seqsOf(fetch(cache, new IntIntervals(2, 4))));
        assertEquals(1, opens());
        // The stream's answer marks 150..199 and 401..450 empty (cached data reaches past 450); the
        // cache then settles the range from the data next to those spans.
        for (int i = 0; i < 2; i++) {
            // A's times are sequence times 100, so 150 to 450 covers sequences 2 to 4 at 200 to
            // 400; the second round gives the same answer without a third open.
            SequenceNumberResult n = cache.getSequenceInterval(A, 150, 450);
            assertTrue(n.done());
            assertEquals(new IntIntervals(2, 4), n.sequenceInterval);
            assertEquals(new LongInterval(200, 400), n.timeInterval);
            assertEquals(2, opens());
        }
        // 420 to 440 lies inside a span already marked empty, so the answer is Done and empty
        // without opening the stream.
        SequenceNumberResult n = cache.getSequenceInterval(A, 420, 440);
        assertTrue(n.done() && n.sequenceInterval.isEmpty());
        assertEquals(2, opens());
    }

    @Test
    void withoutStoredProviderTheStorageAloneAnswers() throws Exception {
        DataCache cache = start(false, A);
        // Waits until all five live records are relayed, so 15 and 16 are cached before the fetch.
        take(seqs, 5);
        assertEquals(List.of(15L, 16L), seqsOf(fetch(cache, new IntIntervals(15, 16))));
        // With no stored provider, a range the live data never covered is answered Done and empty.
        SequenceDataResult r = cache.getSequenceData(A, new IntIntervals(1, 5), 100);
        assertTrue(r.done() && r.data.isEmpty());
        assertTrue(cache.getSequenceInterval(A, 1500, 1600).done());
        // 100 to 200 comes before the first live time, and the storage alone does not call it
        // Done.
        assertFalse(cache.getSequenceInterval(A, 100, 200).done());
        // L was never subscribed here, so its answer is neither Done nor an error and holds no
        // data.
        LatestDataResult l = cache.getLatestData(L);
        assertFalse(l.done() || l.error());
        assertTrue(l.data.isEmpty());
    }

    @Test
    void cleanupDropsWhatTheTypeCachesClaimedWithTheirData() {
        LatestTypeCache l = new LatestTypeCache(L, null, true, true);
        l.subscribe(b -> { });
        // The cache is subscribed and connected and takes one record; after cleanup its cached
        // answer is not Done.
        l.liveConnected();
        l.insert(new LatestDataResult(List.of(latest(ID1, 1, "x")), Code.NotComplete));
        l.cleanup();
        assertFalse(l.getCachedLatestData().done());

        // Live 1..3 at 100..300 are dropped; 4 at 400 comes after the cleanup.
        SequenceTypeCache s = new SequenceTypeCache(A, null, new SeqTimeDataTableSimple(), true, true);
        // cleanup runs just before sequence 4, so records 1 to 3 are dropped along with what they
        // claimed, and 100 to 400 cannot be answered Done.
        for (int seq = 1; seq <= 4; seq++) {
            if (seq == 4)
                s.cleanup();
            s.liveDataToCache(DataHelper.dataToBytes(new DataSequenceTimeBytes(seq, seq * 100L, new byte[] {1})));
        }
        assertFalse(s.getSequenceInterval(100, 400).done());
    }

    @Test
    void statusNamesEachTypeCacheAndSubscriptionDrivesOnline() throws Exception {
        StoredDataProviderStorage s = new StoredDataProviderStorage(service, null, new CacheAllFeatures(),
                dir.toFile(), 4, 128);
        TypeDescriptor o = new TypeDescriptor(E, 0x32);
        s.liveSubscribe(L, b -> { });
        s.liveSubscribe(o, b -> { });
        // A is only requested, never subscribed, so its row reads latest:? rather than subscribed.
        s.getSequenceData(A, new IntIntervals(1, 2), 10);
        s.liveConnected();
        String status = s.getStatusString();
        assertTrue(status.contains("\n| Sequence " + A + " latest:?"), status);
        assertTrue(status.contains("\n| Latest   " + L + " subscribed online"), status);
        assertTrue(status.contains("\n| Online   " + o + " subscribed online"), status);
        // Splitting on newline, pipe and space gives the text before the first row plus one part
        // per row, so length minus one counts the rows; four are expected.
        assertEquals(4, status.split("\n\\| ").length - 1, status);

        // Stored latest data merged while online makes the cached answer Done; a disconnect ends it.
        s.informLatestData(L, new LatestDataResult(List.of(latest(ID1, 1, "x")), Code.NotComplete));
        // L is subscribed and the storage is online, so the merged stored data makes the answer
        // Done.
        assertTrue(s.getLatestData(L).done());
        s.liveDisconnected();
        assertFalse(s.getLatestData(L).done());
        s.liveConnected();
        // After the unsubscribe, stored data no longer makes the answer Done, but the records of
        // both identifiers are kept.
        s.liveUnsubscribe(L);
        s.informLatestData(L, new LatestDataResult(List.of(latest(ID2, 1, "y")), Code.NotComplete));
        assertFalse(s.getLatestData(L).done());
        assertEquals(2, s.getLatestData(L).data.size());
        assertTrue(s.getStatusString().contains("\n| Latest   " + L + " data:some"));
    }
}
