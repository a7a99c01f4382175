/*
 * Sends five records across a loopback TCP connection on one IOService and checks what the
 * receiving side decodes. The acceptor's handler reads the first record with a RecordReader and
 * asks for one more read after each callback until five have arrived, then cancels its socket.
 * Once connected, the client queues three writes, the first holding three records. Read and write
 * outcomes share one error list, and the service's byte counters are checked against the total
 * encoded size.
 */
package com.cydanex.asio.record;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.UTCTime;
import com.cydanex.utils.Duration;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecordExchangeTest
{
    /** Decodes the protocol records by the ids the providers switch on. */
    static final IRecordFactory factory = new ARecordFactory()
    {
        // Switches on the header id; any id not listed yields null, which the test expects for the
        // unknown record.
        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer)
        {
            switch (header.getID())
            {
                case 0x01000000: return new SignIn(header, buffer);
                case 0x02000000: return Shutdown.create(header, buffer);
                case 0x06000000: return new UTCTime(buffer);
                default: return null;
            }
        }
    };

    /** A record of an id that no factory knows, with a 3-byte body. */
    static final IRecord unknown = new IRecord()
    {
        @Override
        public IRecordHeader getHeader()
        {
            // The id matches no case in the factory, and the size 3 must match the three bytes
            // toBuffer writes.
            return new RecordInfo(0x7f000001, 3);
        }

        @Override
        public void toBuffer(ByteBuffer buffer)
        {
            buffer.put(new byte[] {1, 2, 3});
        }
    };

    @Test
    void recordsCrossLoopbackAndDecodeEqual()
    {
        // The second SignIn has a null group and a keep-alive given in milliseconds, covering both
        // the absent group and the unit conversion.
        List<IRecord> sent = List.of(
            new SignIn("group", "client", 7L, new Duration(5, Duration.Unit.SECONDS)),
            new SignIn(null, "server", 3L, new Duration(2500, Duration.Unit.MILLISECONDS)),
            unknown,
            new Shutdown(100, "Keep-alive too low"),
            new UTCTime(1234567890123L));
        List<IRecord> received = new ArrayList<>();
        List<IOError> errors = new ArrayList<>();

        IOService service = new IOService();
        Acceptor acceptor = new Acceptor(service, 0);
        acceptor.accept((socket, error) -> {
            IHandleReadRecord reader = new IHandleReadRecord()
            {
                @Override
                public void handle_read_record(IRecord record, IOError readError)
                {
                    received.add(record);
                    errors.add(readError);
                    // Asks for one more record until five have arrived, then cancels the socket
                    // instead of reading again, so no read is left pending.
                    if (received.size() < sent.size())
                        RecordReader.readOneRecord(socket, factory, this);
                    else
                        socket.cancel();
                }
            };
            new RecordReader(socket, factory).read_record(reader);
        });
        TCPSocket client = new TCPSocket(service);
        client.connect(new InetSocketAddress("127.0.0.1", acceptor.getPort()), error -> {
            // Three records in one buffer, then one write per record.
            client.write(RecordWriter.allocate_and_encode(sent.subList(0, 3)), errors::add);
            client.write(RecordWriter.allocate_and_encode(sent.get(3)), errors::add);
            client.write(RecordWriter.allocate_and_encode(sent.get(4)), errors::add);
        });
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), service::run);

        // Eight outcomes are expected: five read callbacks plus one per write.
        assertEquals(8, errors.size());
        assertTrue(errors.stream().allMatch(IOError::isOK));
        assertNull(received.get(2));
        // Records are compared by their encoded bytes, so the record types need no equals.
        for (int i : new int[] {0, 1, 3, 4})
            assertEquals(RecordWriter.allocate_and_encode(sent.get(i)),
                         RecordWriter.allocate_and_encode(received.get(i)));
        SignIn withGroup = (SignIn) received.get(0);
        assertEquals("group", withGroup.get_group());
        assertEquals(7L, withGroup.custom());
        // Five seconds must come back as 5000 milliseconds.
        assertEquals(5000, withGroup.get_keep_alive().inMillis());
        assertNull(((SignIn) received.get(1)).get_group());
        assertEquals(100, ((Shutdown) received.get(3)).getSeverity());
        assertEquals(1234567890123L, ((UTCTime) received.get(4)).getTime());

        // Encoding all five records at once gives the byte total the three writes must add up to,
        // and both counters on the shared service are expected to equal it.
        int bytes = RecordWriter.allocate_and_encode(sent).remaining();
        assertEquals(bytes, service.get_write_count());
        assertEquals(bytes, service.get_read_count());
    }
}
