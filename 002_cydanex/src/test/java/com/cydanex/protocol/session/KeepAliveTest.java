/*
 * Opens two loopback TCP connections on one IOService. On one, the client side has a
 * WriterKeepAlive sending every 100 ms. On the other, the client never writes. The server sides
 * are read by RecordReaderKeepAlive with a 300 ms timeout, and records and name-tagged errors go
 * into blocking queues that the test thread polls. The service loop runs on its own thread, and
 * the test reaches the writer and readers only through add_custom_callback. The test checks that
 * the silent side times out and the kept side does not, that an unknown record arrives as null,
 * that a cancelled writer gives a single ReadError, and that the loop ends once both readers are
 * cancelled.
 */
package com.cydanex.protocol.session;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.IRecordHeader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.UTCTime;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class KeepAliveTest
{
    /**
     * Only the id 0x06000000 is decoded, into a UTCTime; any other id gives null, and that is how
     * the unknown record below reaches the handler.
     */
    private static final IRecordFactory factory = new ARecordFactory()
    {
        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer)
        {
            return header.getID() == 0x06000000 ? new UTCTime(buffer) : null;
        }
    };

    private final IOService service = new IOService();
    /**
     * Records are wrapped in Optional because LinkedBlockingQueue rejects null elements, and a
     * null record is one of the cases checked.
     */
    private final BlockingQueue<Optional<IRecord>> records = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

    /** Accepts one connection and reads it with a 300 ms timeout; errors are tagged with the name. */
    private Acceptor listen(String name, AtomicReference<RecordReaderKeepAlive> reader)
    {
        Acceptor acceptor = new Acceptor(service, 0);
        // The accept callback ignores its error argument and keeps the reader in the reference so
        // that the test can cancel it later.
        acceptor.accept((socket, error) -> reader.set(new RecordReaderKeepAlive(socket, factory,
            record -> records.add(Optional.ofNullable(record)),
            (readError, type) -> errors.add(name + " " + type), 300, 10)));
        return acceptor;
    }

    @Test
    void keepAliveKeepsIdleReaderWhileSilentPeerTimesOut() throws Exception
    {
        AtomicReference<RecordReaderKeepAlive> keptReader = new AtomicReference<>();
        AtomicReference<RecordReaderKeepAlive> silentReader = new AtomicReference<>();
        AtomicReference<WriterKeepAlive> writer = new AtomicReference<>();
        Acceptor kept = listen("kept", keptReader);
        Acceptor silent = listen("silent", silentReader);
        TCPSocket keptClient = new TCPSocket(service);
        // The writer exists only once the connect callback has run on the loop thread, so it is
        // reached later through the AtomicReference.
        keptClient.connect(new InetSocketAddress("127.0.0.1", kept.getPort()),
            error -> writer.set(new WriterKeepAlive(keptClient, (e, type) -> errors.add("writer " + type), 100)));
        // This client never writes anything, so its server-side reader gets no data at all.
        new TCPSocket(service).connect(new InetSocketAddress("127.0.0.1", silent.getPort()), error -> {});
        // run() blocks, so it gets a daemon thread; a loop that never ends then cannot keep the
        // JVM alive, and join below checks that it does end.
        Thread loop = new Thread(service::run);
        loop.setDaemon(true);
        loop.start();

        // Keep-alives every 100 ms stay inside the 300 ms timeout, so the silent reader's timeout
        // must be the first error.
        assertEquals("silent ReadTimeout", errors.poll(5, TimeUnit.SECONDS));
        // 400 ms is longer than the timeout, so the kept reader would have failed by now if
        // keep-alives did not count, and none of them reached the record handler.
        Thread.sleep(400);
        assertNull(errors.peek());
        assertTrue(records.isEmpty());

        // A record of unknown id reaches the handler as null; the next record still arrives.
        IRecord unknown = new IRecord()
        {
            public IRecordHeader getHeader() { return new RecordInfo(0x7f000001, 2); }
            public void toBuffer(ByteBuffer buffer) { buffer.putShort((short) 7); }
        };
        BlockingQueue<Boolean> written = new LinkedBlockingQueue<>();
        // Both records are encoded into one buffer and sent in one write, so the reader has to
        // split them itself.
        service.add_custom_callback(() -> writer.get().write(
            RecordWriter.allocate_and_encode(List.of(unknown, new UTCTime(42))),
            error -> written.add(error.isOK())));
        assertEquals(Boolean.TRUE, written.poll(5, TimeUnit.SECONDS));
        // The empty Optional is the unknown record, delivered as null, and the UTCTime after it
        // shows that reading went on.
        assertEquals(Optional.empty(), records.poll(5, TimeUnit.SECONDS));
        assertEquals(42, ((UTCTime) records.poll(5, TimeUnit.SECONDS).get()).getTime());

        // The end of the stream is reported once, as another kind than ReadTimeout.
        service.add_custom_callback(() -> writer.get().cancel());
        // Cancelling the writer ends the kept stream, and this is reported as ReadError.
        assertEquals("kept ReadError", errors.poll(5, TimeUnit.SECONDS));
        // Nothing follows within 400 ms, longer than the timeout, so the ended read is not
        // reported again as a ReadTimeout.
        assertNull(errors.poll(400, TimeUnit.MILLISECONDS));

        // With both readers cancelled, the loop thread is expected to finish, which join and
        // isAlive check.
        service.add_custom_callback(() -> {
            keptReader.get().cancel();
            silentReader.get().cancel();
        });
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(keptReader.get().is_cancelled());
    }
}
