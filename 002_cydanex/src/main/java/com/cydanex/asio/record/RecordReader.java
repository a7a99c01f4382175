package com.cydanex.asio.record;

import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Reads exactly one record from a socket per call, with the socket's default priority.
 */
public class RecordReader
{
    private final TCPSocket socket;
    private final IRecordFactory factory;

    public RecordReader(TCPSocket socket, IRecordFactory factory)
    {
        this.socket = socket;
        this.factory = factory;
    }

    public static void readOneRecord(TCPSocket socket, IRecordFactory factory, IHandleReadRecord handler)
    {
        new RecordReader(socket, factory).read_record(handler);
    }

    /**
     * Reads header and body, then hands the factory's record to the handler: null for an unknown
     * id, whose body has been read all the same.
     */
    public void read_record(IHandleReadRecord handler)
    {
        ByteBuffer header = ByteBuffer.allocate(factory.getHeaderSize());
        socket.read(header, error -> {
            if (!error.isOK())
            {
                handler.handle_read_record(null, error);
                return;
            }
            header.flip();
            RecordInfo info = new RecordInfo(header);
            if (info.getRecordSize() < 0)
            {
                handler.handle_read_record(null, new IOError("Bad record size in " + info));
                return;
            }
            ByteBuffer body = ByteBuffer.allocate(info.getRecordSize());
            socket.read(body, bodyError -> {
                body.flip();
                handler.handle_read_record(bodyError.isOK() ? factory.readRecord(info, body) : null, bodyError);
            });
        });
    }
}
