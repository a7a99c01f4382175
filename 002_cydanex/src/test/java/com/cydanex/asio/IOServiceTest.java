/*
 * Exercises IOService against real loopback sockets and timers: handler priority, handler
 * exceptions, bind failure, timer expiry, and cancelled reads and accepts. Each test queues
 * handlers, calls run, then checks what the handlers wrote into plain lists. runBounded gives run
 * ten seconds on another thread, so a run that never returns fails the test instead of blocking
 * it.
 */
package com.cydanex.asio;

import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import org.junit.jupiter.api.Test;

import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IOServiceTest
{
    private static void runBounded(IOService service)
    {
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), service::run);
    }

    @Test
    void readyHandlersRunByPriorityAndHandlerExceptionsLeaveRun() throws Exception
    {
        IOService service = new IOService();
        // Going by the expected order below, the third argument ranks an acceptor's handler: 5
        // runs before the custom callback, -5 after it.
        Acceptor low = new Acceptor(service, 0, -5);
        Acceptor high = new Acceptor(service, 0, 5);
        List<String> order = new ArrayList<>();
        // Both clients connect before run starts, so both accepts and the callback are ready
        // together.
        try (Socket a = new Socket("127.0.0.1", low.getPort()); Socket b = new Socket("127.0.0.1", high.getPort()))
        {
            service.add_custom_callback(() -> order.add("callback"));
            low.accept((socket, error) -> order.add("low " + error.isOK()));
            high.accept((socket, error) -> order.add("high " + error.isOK()));
            runBounded(service);
        }
        assertEquals(List.of("high true", "callback", "low true"), order);

        // A throwing handler makes run throw, but the callback queued behind it is kept, and the
        // next run executes it.
        service.add_custom_callback(() -> { throw new IllegalStateException(); });
        service.add_custom_callback(() -> order.add("after"));
        assertThrows(IllegalStateException.class, service::run);
        runBounded(service);
        // Index 3 is the first entry after the three from the earlier run.
        assertEquals("after", order.get(3));
    }

    @Test
    void acceptorOnATakenPortThrowsTheBindError() throws Exception
    {
        // Port 0 takes a free port, and this socket keeps it bound, so the Acceptor's bind to it
        // must fail.
        try (ServerSocket taken = new ServerSocket(0))
        {
            UncheckedIOException ex = assertThrows(UncheckedIOException.class,
                () -> new Acceptor(new IOService(), taken.getLocalPort()));
            assertInstanceOf(BindException.class, ex.getCause());
        }
    }

    @Test
    void timerFiresOnceAndCancelGivesCancelled()
    {
        IOService service = new IOService();
        List<IOError> fired = new ArrayList<>();
        List<IOError> cancelled = new ArrayList<>();
        long start = System.currentTimeMillis();
        Asio.waitFromNowOnce(service, new Duration(50, Duration.Unit.MILLISECONDS), fired::add);
        // This timer is set a minute out and cancelled before run, so it should complete once, as
        // cancelled, without waiting.
        Timer timer = new Timer(service);
        timer.set_expire_time(start + 60000);
        timer.wait(cancelled::add);
        timer.cancel();
        runBounded(service);
        assertTrue(System.currentTimeMillis() - start >= 50);
        assertEquals(1, fired.size());
        assertTrue(fired.get(0).isOK());
        assertEquals(1, cancelled.size());
        assertTrue(cancelled.get(0).isCancelled());
    }

    @Test
    void cancelCompletesPendingReadCancelledAndPeerSeesEndOfStream()
    {
        IOService service = new IOService();
        Acceptor acceptor = new Acceptor(service, 0);
        TCPSocket client = new TCPSocket(service);
        List<IOError> clientRead = new ArrayList<>();
        List<IOError> serverRead = new ArrayList<>();
        acceptor.accept((socket, error) -> socket.read(ByteBuffer.allocate(4), serverRead::add));
        client.connect(new InetSocketAddress("127.0.0.1", acceptor.getPort()), error -> {
            client.read(ByteBuffer.allocate(4), clientRead::add);
            // Cancelling just after issuing the read completes that read as cancelled.
            client.cancel();
            assertTrue(client.cancelled());
        });
        runBounded(service);
        assertTrue(clientRead.get(0).isCancelled());
        // The read failed but was not cancelled: the server's read ends because the client's side
        // went away.
        assertFalse(serverRead.get(0).isOK());
        assertFalse(serverRead.get(0).isCancelled());
        List<IOError> accepted = new ArrayList<>();
        acceptor.accept((socket, error) -> accepted.add(error));
        // An accept still pending at cancel completes with a cancelled error.
        acceptor.cancel();
        runBounded(service);
        assertTrue(accepted.get(0).isCancelled());
    }
}
