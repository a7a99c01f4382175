/*
 * Starts a DataServer from command-line options on one IOService and checks it end to end over
 * TCP. Live records replayed from a text dump must reach a subscribed live provider, and sequence
 * and latest data written to a stream file must be answered by a stored-data client. The service
 * loop runs on a daemon thread while the test thread blocks on queues and client calls. A second
 * test checks that parse refuses bad options.
 */
package com.cydanex.dataflow;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;
import com.cydanex.dataflow.storeddata.tcp.StoredDataProviderTCP;
import com.cydanex.dataflow.storeddata.url.StreamFiles;
import com.cydanex.utils.IntIntervals;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DataServerTest {
    private static final UUID event = UUID.randomUUID();
    private static final UUID race = UUID.randomUUID();
    private static final UUID id = UUID.randomUUID();

    /**
     * Binds port 0 to learn a free port and closes the socket again, so the server can bind that
     * port afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void servesTheDumpLiveAndTheArchiveStored(@TempDir Path dir) throws Exception {
        // By the top four bits of the id, as DataTest checks, the first two are sequence-time
        // types and the third a latest type; only the live descriptor carries a race.
        TypeDescriptor live = new TypeDescriptor(event, race, 0x2044521e);
        TypeDescriptor stored = new TypeDescriptor(event, 0x2044521f);
        TypeDescriptor latest = new TypeDescriptor(event, 0x1044521f);
        // The player waits a hundredth of the gap before a line after the line that has it, so
        // the records of "live" come a second after the start.
        Path dump = dir.resolve("dump.txt");
        // The jump from 1000 to 101000 is a gap of 100000, a hundredth of which is the 1000 ms
        // wait; the two sequence lines carry the sequences 7 and 8 read back below.
        Files.write(dump, List.of(
            "1000 connected",
            "1000 1044521f 22-01-2014 16:02:14.489 " + id + " " + event + " aa",
            "101000 1044521f 22-01-2014 16:02:15.489 " + id + " " + event + " bb",
            "101010 2044521e 22-01-2014 16:02:16.489 7 " + event + " " + race + " 0102",
            "101020 2044521e 22-01-2014 16:02:17.489 8 " + event + " " + race + " 0304"));
        // The archive holds sequences 1 to 5 of the stored type, which getSequenceData asks for
        // below, and one latest record with timestamp 5.
        URL archive = StreamFiles.write(dir.resolve("archive.bin"), StreamFiles.seqBlock(stored, 1, 5),
            new LatestDataBlock(latest, List.of(new DataLatestBytes(UUID.randomUUID(), 5L, new byte[] {1}))));
        int livePort = freePort();
        int storedPort = freePort();

        IOService service = new IOService();
        DataServer.parse(new String[] {"-live", dump.toString(), "-stored", archive.toString(),
            "-cache", dir.resolve("cache").toString(), "-liveport", "" + livePort, "-storedport", "" + storedPort})
            .start(service);
        BlockingQueue<Long> sequences = new LinkedBlockingQueue<>();
        // Each live record's bytes are decoded only to put its sequence number into the queue.
        new LiveDataProviderTCP(service, new InetSocketAddress("127.0.0.1", livePort), false, "test", "client")
            .subscribe(live, b -> sequences.add(new DataSequenceTimeBytes(ByteBuffer.wrap(b), b.length).getSequence()));
        StoredDataProviderTCP client = new StoredDataProviderTCP(service, new InetSocketAddress("127.0.0.1", storedPort));
        // A daemon thread, so a service loop that never returns cannot keep the JVM alive after
        // the test.
        Thread loop = new Thread(service::run);
        loop.setDaemon(true);
        loop.start();

        // poll gives null after ten seconds, so a missing record fails the assertion instead of
        // hanging.
        assertEquals(7L, sequences.poll(10, TimeUnit.SECONDS));
        assertEquals(8L, sequences.poll(10, TimeUnit.SECONDS));
        SequenceDataResult data = client.getSequenceData(stored, new IntIntervals(1, 5), 10);
        assertEquals(5, data.data.size());
        // Nobody subscribed to the live latest records, so only the archive's record is known.
        LatestDataResult latestData = client.getLatestData(latest);
        assertEquals(5L, latestData.data.iterator().next().getTimestamp());
    }

    @Test
    void unknownOptionOrMissingValueIsRefused() {
        // An unknown option, an option without its value, and a port that is not a number must
        // each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DataServer.parse(new String[] {"-port", "1"}));
        assertThrows(IllegalArgumentException.class, () -> DataServer.parse(new String[] {"-live"}));
        assertThrows(IllegalArgumentException.class, () -> DataServer.parse(new String[] {"-liveport", "x"}));
    }
}
