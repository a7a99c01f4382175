package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Writes buffers to a socket in order and, whenever nothing was written for the keep-alive
 * interval, a keep-alive record: an id no other record uses, with an empty body. A failed
 * keep-alive write is reported once, as WriteError. Use it on the IO service's thread.
 */
public class WriterKeepAlive
{
    /** The id of the keep-alive record, which RecordReaderKeepAlive swallows. */
    static final int keepAliveId = 0x04000000;

    private final TCPSocket socket;
    private final IHandleKeepAliveError errorHandler;
    private final long interval;
    private final Timer timer;
    private long lastWrite;
    private boolean failed = false;
    private boolean cancelled = false;

    public WriterKeepAlive(TCPSocket socket, IHandleKeepAliveError errorHandler, long keepAliveMillis)
    {
        this.socket = socket;
        this.errorHandler = errorHandler;
        this.interval = keepAliveMillis;
        this.timer = new Timer(socket.getIOService());
        lastWrite = System.currentTimeMillis();
        armTimer();
    }

    /**
     * Writes the whole buffer; the handler is called once when the write completes.
     */
    public void write(ByteBuffer buffer, IHandleWriteKeepAlive handler)
    {
        lastWrite = System.currentTimeMillis();
        socket.write(buffer, handler::handle_write_keep_alive);
    }

    /**
     * Stops the keep-alive and cancels the socket; pending writes complete cancelled.
     */
    public void cancel()
    {
        cancelled = true;
        timer.cancel();
        socket.cancel();
    }

    private void armTimer()
    {
        timer.set_expire_time(lastWrite + interval);
        timer.wait(this::timeout);
    }

    private void timeout(IOError error)
    {
        if (!error.isOK() || cancelled || failed)
            return;
        long now = System.currentTimeMillis();
        if (now - lastWrite >= interval)
        {
            lastWrite = now;
            ByteBuffer record = ByteBuffer.allocate(RecordInfo.SIZE);
            new RecordInfo(keepAliveId, 0).toBuffer(record);
            record.flip();
            socket.write(record, this::written);
        }
        armTimer();
    }

    private void written(IOError error)
    {
        if (error.isOK() || cancelled || failed)
            return;
        failed = true;
        timer.cancel();
        errorHandler.handle_keep_alive_error(error, IHandleKeepAliveError.KeepAliveError.WriteError);
    }
}
