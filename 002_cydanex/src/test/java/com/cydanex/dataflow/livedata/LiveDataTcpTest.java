/*
 * Tests the live-data TCP path on loopback: a LiveDataServerTCP fed by a LiveDataBridge from an
 * in-process source, LiveDataProviderTCP clients, and plain sockets that speak the record protocol
 * directly. The source only logs subscribe and unsubscribe calls to a queue and keeps the
 * listeners. This lets the test thread push data and connection changes into the bridge and watch
 * them reach the client. The IOService runs on its own daemon thread in every test, so all
 * asynchronous results pass through blocking queues polled with a timeout.
 */
package com.cydanex.dataflow.livedata;

import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.livedata.tcp.provider.RecordFactoryProvider;
import com.cydanex.dataflow.livedata.tcp.server.GroupPermissionsProvider;
import com.cydanex.dataflow.livedata.tcp.server.LiveDataServerTCP;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.UTCTime;
import com.cydanex.utils.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A LiveDataServerTCP on loopback, allowing group "ok", with its IOService on a daemon thread.
 */
class LiveDataTcpTest
{
    /**
     * A sequence-time type with a random event, shared by all tests.
     */
    private static final TypeDescriptor descriptor = new TypeDescriptor(UUID.randomUUID(), 0x2044521e);

    private final IOService service = new IOService();
    private final int port = freePort();
    private final LiveDataServerTCP server =
        new LiveDataServerTCP(service, new GroupPermissionsProvider(Set.of("ok")), port, "server", 10, 100);
    /**
     * Subscribe and unsubscribe calls on the source, in the order they happened.
     */
    private final BlockingQueue<String> sourceEvents = new LinkedBlockingQueue<>();
    private final Map<TypeDescriptor, ILiveDataListener> sourceListeners = new ConcurrentHashMap<>();
    /**
     * Volatile so the test thread sees the listener registered with the source, whichever thread
     * registers it.
     */
    private volatile IConnectionListener sourceConnection;
    /**
     * The raw socket of the current test, closed after each test.
     */
    private Socket socket;

    /** The bridge's source: it notes (un)subscriptions; the test sends data through its listeners. */
    private final ILiveDataProvider source = new ILiveDataProvider()
    {
        public String getIdentifier() { return "source"; }
        public void getTimeOfServer(ITimeOfServer callback) { }
        public void addConnectionListener(IConnectionListener listener) { sourceConnection = listener; }
        public void removeConnectionListener(IConnectionListener listener) { }

        public void subscribe(TypeDescriptor d, ILiveDataListener listener)
        {
            sourceListeners.put(d, listener);
            sourceEvents.add("subscribe " + d);
        }

        public void unsubscribe(TypeDescriptor d)
        {
            sourceEvents.add("unsubscribe " + d);
        }
    };

    /**
     * Runs from a field initializer, so the checked IOException is rethrown as an AssertionError.
     */
    private static int freePort()
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * JUnit creates a new instance per test, so each test gets its own service, server and loop
     * thread.
     */
    @BeforeEach
    void runService()
    {
        Thread thread = new Thread(service::run);
        thread.setDaemon(true);
        thread.start();
    }

    @AfterEach
    void stop() throws IOException
    {
        server.cancel();
        if (socket != null)
            socket.close();
    }

    private LiveDataProviderTCP provider()
    {
        return new LiveDataProviderTCP(service, new InetSocketAddress("127.0.0.1", port), false, "ok", "client");
    }

    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException
    {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void providerGetsSourceDataThroughServerAndBridge() throws Exception
    {
        new LiveDataBridge(source, server).start();
        LiveDataProviderTCP provider = provider();
        BlockingQueue<String> connection = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
        provider.addConnectionListener(new IConnectionListener()
        {
            public void connected() { connection.add("connected"); }
            public void disconnected() { connection.add("disconnected"); }
            public void connectError(String message) { connection.add(message); }
        });
        provider.subscribe(descriptor, data::add);

        // The provider's subscription travels through the server and bridge to the source.
        assertEquals("subscribe " + descriptor, poll(sourceEvents));
        // Connecting the source is what makes the provider report connected.
        sourceConnection.connected();
        assertEquals("connected", poll(connection));
        ILiveDataListener sourceListener = sourceListeners.get(descriptor);
        byte[] bytes = DataHelper.dataToBytes(new DataSequenceTimeBytes(7, 1000, new byte[] {1, 2}));
        // Bytes pushed into the source's listener must reach the provider unchanged.
        sourceListener.liveData(bytes);
        assertArrayEquals(bytes, poll(data));
        sourceConnection.disconnected();
        assertEquals("disconnected", poll(connection));

        provider.unsubscribe(descriptor);
        assertEquals("unsubscribe " + descriptor, poll(sourceEvents));
        // After the unsubscribe, data from the source must not reach the provider within 200 ms.
        sourceListener.liveData(bytes);
        assertNull(data.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void timeOfServerComesFromUTCTime() throws Exception
    {
        BlockingQueue<long[]> answers = new LinkedBlockingQueue<>();
        long before = System.currentTimeMillis();
        provider().getTimeOfServer((time, uncertainty) -> answers.add(new long[] {time, uncertainty}));
        long[] answer = poll(answers);
        long after = System.currentTimeMillis();
        // The uncertainty must lie between zero and the time the query took, and the time must
        // fall within that window widened by the uncertainty.
        assertTrue(answer[1] >= 0 && answer[1] <= after - before);
        assertTrue(answer[0] >= before && answer[0] <= after + answer[1]);
    }

    /** A query left by a connection that ended without a reconnect gives way to a new one. */
    @Test
    void timeQueryAfterADroppedConnectionConnectsAgain() throws Exception
    {
        // A plain server socket plays the server, so the test controls when connections drop.
        try (ServerSocket raw = new ServerSocket(0))
        {
            raw.setSoTimeout(5000);
            LiveDataProviderTCP provider = new LiveDataProviderTCP(service,
                new InetSocketAddress("127.0.0.1", raw.getLocalPort()), false, "ok", "client");
            BlockingQueue<Long> answers = new LinkedBlockingQueue<>();
            // Each round closes the previous connection and waits up to 500 times 10 ms for the
            // provider to notice. It then asks the time, which must make the provider connect
            // again, sign in and send a UTCTime query.
            for (int i = 0; i < 2; i++)
            {
                if (socket != null)
                    socket.close();
                for (int wait = 0; provider.getState() != LiveDataProviderTCP.State.NotConnected && wait < 500; wait++)
                    Thread.sleep(10);
                provider.getTimeOfServer((time, uncertainty) -> answers.add(time));
                socket = raw.accept();
                socket.setSoTimeout(5000);
                assertTrue(read() instanceof SignIn);
                write(new SignIn("ok", "raw", 0, new Duration(5000, Duration.Unit.MILLISECONDS)));
                assertTrue(read() instanceof UTCTime);
            }
            // Only the query on the second connection is answered, and the time returned must be
            // at least the 1234 sent.
            write(new UTCTime(1234));
            assertTrue(poll(answers) >= 1234);
        }
    }

    @Test
    void eventRecordsDecodeToTheTypeSent()
    {
        UUID event = UUID.randomUUID();
        for (IRecord sent : List.of(new EventWithData(event, 0x1e, new byte[] {1, 2}),
                                    new EventRaceWithData(new EventRace(event, UUID.randomUUID()), 0x1e, new byte[] {3})))
        {
            ByteBuffer buffer = RecordWriter.allocate_and_encode(sent);
            // The first two ints of the encoded buffer are the header's id and size; the rest is
            // the body handed to the factory.
            assertEquals(sent, new RecordFactoryProvider().fromBuffer(new RecordInfo(buffer.getInt(), buffer.getInt()), buffer));
        }
    }

    /** The provider retries a refused connect on the same socket. */
    @Test
    void socketConnectsAfterRefusedConnect() throws Exception
    {
        BlockingQueue<IOError> results = new LinkedBlockingQueue<>();
        TCPSocket tcp = new TCPSocket(service);
        // The port from freePort has no listener, so this connect fails; the same TCPSocket then
        // connects to the server.
        tcp.connect(new InetSocketAddress("127.0.0.1", freePort()), results::add);
        assertFalse(poll(results).isOK());
        tcp.connect(new InetSocketAddress("127.0.0.1", port), results::add);
        assertTrue(poll(results).isOK());
        tcp.cancel();
    }

    /** Opens a plain socket to the server and sends a sign-in. */
    private void signIn(String group, long keepAliveMillis) throws IOException
    {
        socket = new Socket("127.0.0.1", port);
        // The read timeout makes a missing reply fail the test instead of blocking.
        socket.setSoTimeout(5000);
        write(new SignIn(group, "raw", 0, new Duration(keepAliveMillis, Duration.Unit.MILLISECONDS)));
    }

    private void write(IRecord record) throws IOException
    {
        socket.getOutputStream().write(RecordWriter.allocate_and_encode(record).array());
    }

    /** The next record the server sends, skipping keep-alives. */
    private IRecord read() throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        IRecord record = null;
        while (record == null)
        {
            // Each record is two header ints, id and body size, followed by the body; the factory
            // gives null for records it does not decode, and the loop then reads on.
            RecordInfo info = new RecordInfo(in.readInt(), in.readInt());
            byte[] body = new byte[info.getRecordSize()];
            in.readFully(body);
            record = new RecordFactoryProvider().fromBuffer(info, ByteBuffer.wrap(body));
        }
        return record;
    }

    @Test
    void signInRefusesOtherGroupsAndShortKeepAliveWithShutdown() throws Exception
    {
        // An empty group set gives no connect permission, as null, for any group.
        assertNull(new GroupPermissionsProvider(Set.of()).getPermissions("any").mayConnect());

        signIn("other", 5000);
        // A group outside the set gets a Shutdown with severity 60 that names the group, and the
        // server then closes the connection, so the next read sees end of stream.
        Shutdown refused = (Shutdown) read();
        assertEquals(60, refused.getSeverity());
        assertTrue(refused.toString().contains("other"));
        assertEquals(-1, socket.getInputStream().read());

        // An allowed group with a 1999 ms keep-alive is refused with severity 100, and the
        // connection is closed.
        signIn("ok", 1999);
        assertEquals(100, ((Shutdown) read()).getSeverity());
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    void repeatedSubscriptionRequestGetsErrorAndLeavingClientUnsubscribes() throws Exception
    {
        new LiveDataBridge(source, server).start();
        signIn("ok", 5000);
        assertTrue(read() instanceof SignIn);
        // The same request is sent twice: the first gets an OK response and a HandleAlias for the
        // descriptor, the second an error response that carries the request.
        write(new LiveDataRequest(descriptor, true));
        write(new LiveDataRequest(descriptor, true));
        assertTrue(((LiveDataRequestResponse) read()).isOK());
        assertEquals(descriptor, ((HandleAlias) read()).getTypeDescriptor());
        LiveDataRequestResponse second = (LiveDataRequestResponse) read();
        assertTrue(second.isError());
        assertEquals(descriptor, second.getRequest().getDescriptor());

        // The source saw the subscribe from the first request, and closing the client socket makes
        // the bridge unsubscribe it.
        socket.close();
        assertEquals("subscribe " + descriptor, poll(sourceEvents));
        assertEquals("unsubscribe " + descriptor, poll(sourceEvents));
    }
}
