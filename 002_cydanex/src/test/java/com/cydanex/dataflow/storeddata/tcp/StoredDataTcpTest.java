/*
 * Runs StoredDataTcpBridge and StoredDataProviderTCP over loopback against an IOService loop on a
 * daemon thread. A 60-second timer keeps that loop running. bridge binds a fresh port, serves a
 * provider and records the bridge so teardown stops its accepts before cancelling the timer and
 * shutting down the executor. Results are rendered to strings, so the TCP answer and the direct
 * provider answer compare with one assertion. The tests cover matching answers, spreading requests
 * over connections, the connection limit on raw sign-ins, and errors when no server listens.
 */
package com.cydanex.dataflow.storeddata.tcp;

import static com.cydanex.dataflow.storeddata.url.StreamFiles.seqBlock;
import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataProviderEmpty;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.dataflow.storeddata.url.StreamFiles;
import com.cydanex.protocol.Defaults;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.SignIn;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// A separate thread, since a waiting request does not end on interruption.
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StoredDataTcpTest {
    /**
     * A is a sequence type and L a latest type, both without race under the same event.
     */
    static final UUID E = new UUID(1, 1);
    static final TypeDescriptor A = new TypeDescriptor(E, 0x20000001);
    static final TypeDescriptor L = new TypeDescriptor(E, 0x10000001);

    @TempDir
    Path dir;

    final IOService service = new IOService();
    final ExecutorService executor = Executors.newCachedThreadPool();
    final List<StoredDataTcpBridge> bridges = new ArrayList<>();
    /**
     * Kept so stop can cancel it; until then it is the pending work that stops run from returning.
     */
    Timer keep;

    @BeforeEach
    void startLoop() {
        // The long timer keeps run() going while nothing else is pending.
        keep = Asio.waitFromNowOnce(service, new Duration(60, Duration.Unit.SECONDS), error -> { });
        Thread loop = new Thread(service::run, "io");
        loop.setDaemon(true);
        loop.start();
    }

    @AfterEach
    void stop() {
        bridges.forEach(StoredDataTcpBridge::stopAccepts);
        keep.cancel();
        executor.shutdownNow();
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket closes at once so a bridge or a
     * dead address can use that number.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    InetSocketAddress bridge(int connectionLimit, int requestLimit, IStoredDataProvider provider) throws IOException {
        int port = freePort();
        StoredDataTcpBridge bridge = new StoredDataTcpBridge(service, port, connectionLimit, requestLimit, provider, executor);
        bridges.add(bridge);
        bridge.start_accept();
        return new InetSocketAddress("127.0.0.1", port);
    }

    /** A: sequences 1..5 and 6..10 (sequence s at time s*100), L: two latest blocks. */
    StoredDataProviderUrl urlProvider() throws IOException {
        return new StoredDataProviderUrl(StreamFiles.write(dir.resolve("s.bin"),
                seqBlock(A, 1, 5),
                new LatestDataBlock(L, List.of(new DataLatestBytes(new UUID(3, 1), 100, "a".getBytes()),
                        new DataLatestBytes(new UUID(3, 2), 200, null))),
                seqBlock(A, 6, 10),
                new LatestDataBlock(L, List.of(new DataLatestBytes(new UUID(3, 1), 300, "b".getBytes())))));
    }

    /**
     * done is tested before error, and a result that is neither is shown as notComplete.
     */
    static String code(StoredDataResult r) {
        return r.done() ? "done " : r.error() ? "error " : "notComplete ";
    }

    /** The records in order of their bytes, since a url pass that starts mid-stream finds them in another order. */
    static String bytes(Collection<? extends IData> data) {
        return data.stream().map(d -> Arrays.toString(DataHelper.dataToBytes(d))).sorted().collect(Collectors.joining(" "));
    }

    static String show(SequenceNumberResult r) {
        // Joins the code, both sequence ends and the time interval into one string.
        return code(r) + r.fromSeq + " " + r.toSeq + " " + r.timeInterval;
    }

    static String show(SequenceDataResult r) {
        return code(r) + r.intervals + " " + bytes(r.data);
    }

    static String show(LatestDataResult r) {
        return code(r) + bytes(r.data);
    }

    @Test
    void tcpProviderAnswersAsTheProviderBehindTheBridge() throws Exception {
        StoredDataProviderUrl url = urlProvider();
        StoredDataProviderTCP tcp = new StoredDataProviderTCP(service, bridge(10, 100, url));
        // Three windows: one inside the data, one running past its end at 1000, and one lying
        // wholly past it.
        for (long[] t : new long[][] {{250, 750}, {250, 5000}, {2000, 3000}}) {
            assertEquals(show(url.getSequenceInterval(A, t[0], t[1])), show(tcp.getSequenceInterval(A, t[0], t[1])));
        }
        // A union may keep spare room in its array; only its intervals go on the wire. They lie
        // in one block, so the url provider's answer does not hang on where its pass stands.
        IntIntervals wanted = IntIntervals.union(new IntIntervals(2, 3), new IntIntervals(3, 4));
        // max 2 cuts the 2..4 answer and 100 does not, so both the cut and the full result cross
        // the wire.
        for (int max : new int[] {2, 100}) {
            assertEquals(show(url.getSequenceData(A, wanted, max)), show(tcp.getSequenceData(A, wanted, max)));
        }
        String latest = show(url.getLatestData(L));
        // Guards against comparing two empty results by requiring at least one rendered record.
        assertTrue(latest.contains("["), latest);
        assertEquals(latest, show(tcp.getLatestData(L)));
    }

    /**
     * i % 3 picks the request kind. For example, i = 3 asks for the interval over 300..550, i = 4
     * asks for data 4..6 and i = 2 asks for latest data.
     */
    static String ask(IStoredDataProvider p, int i) {
        switch (i % 3) {
        case 0: return show(p.getSequenceInterval(A, i * 100, i * 100 + 250));
        case 1: return show(p.getSequenceData(A, new IntIntervals(i, i + 2), 10));
        default: return show(p.getLatestData(L));
        }
    }

    @Test
    void requestLimitSpreadsConcurrentRequestsOverConnectionsAndStatusCountsThem() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        // Counts bridge log messages that contain "New connection" as the number of accepted
        // connections; it is removed in finally so other tests are not affected.
        Handler counter = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().contains("New connection")) {
                    accepted.incrementAndGet();
                }
            }
            public void flush() { }
            public void close() { }
        };
        Logger log = Logger.getLogger(StoredDataTcpBridge.class.getName());
        log.addHandler(counter);
        try {
            StoredDataProviderUrl url = urlProvider();
            // Request limit 2. Five calls run concurrently, so at least ceil(5 / 2) = 3
            // connections must open.
            InetSocketAddress at = bridge(10, 2, url);
            StoredDataProviderTCP tcp = new StoredDataProviderTCP(service, at);
            List<Callable<String>> calls = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                final int n = i;
                calls.add(() -> ask(tcp, n));
            }
            // Answers come back in call order, so answer i is compared with ask(url, i).
            List<Future<String>> answers = executor.invokeAll(calls, 10, TimeUnit.SECONDS);
            for (int i = 0; i < 5; i++) {
                assertEquals(ask(url, i), answers.get(i).get());
            }
            // Two requests at most on each connection.
            assertTrue(accepted.get() >= 3, "connections " + accepted);
            // With true the count is 5, one per call made. With false it is 0 now that every call
            // has returned.
            assertEquals("tcp:" + at + " 5", tcp.getRequestStatus(true));
            assertEquals("tcp:" + at + " 0", tcp.getRequestStatus(false));
        } finally {
            log.removeHandler(counter);
        }
    }

    /**
     * Opens a raw socket and writes an encoded SignIn record without waiting for a reply, so
     * limits can be watched per socket.
     */
    static Socket signIn(InetSocketAddress at) throws IOException {
        Socket s = new Socket();
        s.connect(at, 2000);
        SignIn signIn = new SignIn("g", "test", 0, new Duration(5, Duration.Unit.SECONDS));
        s.getOutputStream().write(RecordWriter.allocate_and_encode(signIn).array());
        return s;
    }

    /**
     * Reads the two-int record header, then exactly getRecordSize body bytes, and decodes them as
     * a SignIn. The socket timeout turns a missing reply into SocketTimeoutException.
     */
    static SignIn reply(Socket s, int timeoutMillis) throws IOException {
        s.setSoTimeout(timeoutMillis);
        DataInputStream in = new DataInputStream(s.getInputStream());
        RecordInfo header = new RecordInfo(in.readInt(), in.readInt());
        byte[] body = new byte[header.getRecordSize()];
        in.readFully(body);
        return (SignIn) SignIn.signInFactory.readRecord(header, ByteBuffer.wrap(body));
    }

    @Test
    void connectionLimitHoldsFurtherConnectionsUntilOneCloses() throws Exception {
        // One connection at a time and request limit 7. The reply's custom field carries the 7,
        // and its keep-alive is the default rather than the 5 seconds sent.
        InetSocketAddress at = bridge(1, 7, new StoredDataProviderEmpty());
        try (Socket first = signIn(at); Socket second = signIn(at); Socket third = signIn(at)) {
            SignIn reply = reply(first, 5000);
            assertEquals(7, reply.custom());
            assertEquals(Defaults.DefaultKeepAlive.inMillis(), reply.get_keep_alive().inMillis());
            // While the first connection is open, the second gets no reply within 300 ms.
            assertThrows(SocketTimeoutException.class, () -> reply(second, 300));
            first.close();
            assertEquals(7, reply(second, 5000).custom());
            // The first connection's close counts once, so the third still waits.
            assertThrows(SocketTimeoutException.class, () -> reply(third, 300));
        }
    }

    @Test
    void providerWithoutServerGivesErrors() throws Exception {
        // Nothing listens on a freshly freed port, so each request kind returns an error result
        // and does not throw.
        StoredDataProviderTCP tcp = new StoredDataProviderTCP(service, new InetSocketAddress("127.0.0.1", freePort()));
        assertTrue(tcp.getSequenceInterval(A, 0, 1000).error());
        assertTrue(tcp.getSequenceData(A, new IntIntervals(1, 3), 10).error());
        assertTrue(tcp.getLatestData(L).error());
    }
}
