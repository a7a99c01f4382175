/*
 * Runs a read loop on a socket. readHeader fills a fixed-size header, gotHeader allocates and
 * reads the body it announces, and gotBody decodes that body through the factory and starts the
 * next header. A timer on the same IO service watches lastRead, which each complete body
 * refreshes. The failed and cancelled flags are shared by the read loop and the timer, so once
 * either is set, neither path calls a handler again.
 */
package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Reads records from construction on until cancelled, and hands each to the record handler (null
 * for an unknown id, whose body is skipped). Keep-alive records are swallowed. When no record
 * arrived within the timeout, ReadTimeout is reported; a read error or the end of the stream is
 * reported as ReadError. Only the first error is reported, and reading stops with it.
 */
public class RecordReaderKeepAlive
{
    private final TCPSocket socket;
    private final IRecordFactory factory;
    private final IHandleReadRecordKeepAlive recordHandler;
    private final IHandleKeepAliveError errorHandler;
    private final long timeout;
    private final boolean ownPriority;
    private final int priority;
    private final Timer timer;
    private final ByteBuffer header;
    /**
     * The time of the last complete record; the timeout is measured from here.
     */
    private long lastRead;
    private boolean failed = false;
    /**
     * Volatile, so a cancel made on another thread is seen by the callbacks.
     */
    private volatile boolean cancelled = false;

    /**
     * Reads with the socket's default priority.
     */
    public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive recordHandler,
            IHandleKeepAliveError errorHandler, long timeoutMillis)
    {
        this(socket, factory, recordHandler, errorHandler, timeoutMillis, false, 0);
    }

    /**
     * Reads with the given priority.
     */
    public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive recordHandler,
            IHandleKeepAliveError errorHandler, long timeoutMillis, int priority)
    {
        this(socket, factory, recordHandler, errorHandler, timeoutMillis, true, priority);
    }

    private RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive recordHandler,
            IHandleKeepAliveError errorHandler, long timeoutMillis, boolean ownPriority, int priority)
    {
        this.socket = socket;
        this.factory = factory;
        this.recordHandler = recordHandler;
        this.errorHandler = errorHandler;
        this.timeout = timeoutMillis;
        this.ownPriority = ownPriority;
        this.priority = priority;
        this.timer = new Timer(socket.getIOService());
        // One header buffer, sized by the factory, is reused for every record.
        this.header = ByteBuffer.allocate(factory.getHeaderSize());
        // Set before armTimer, whose first expiry is lastRead + timeout.
        lastRead = System.currentTimeMillis();
        armTimer();
        readHeader();
    }

    public TCPSocket getSocket()
    {
        return socket;
    }

    /**
     * Stops reading and cancels the socket. Nothing is reported after this.
     */
    public void cancel()
    {
        cancelled = true;
        timer.cancel();
        socket.cancel();
    }

    public boolean is_cancelled()
    {
        return cancelled;
    }

    private void read(ByteBuffer buffer, Consumer<IOError> handler)
    {
        if (ownPriority)
            socket.read(buffer, priority, handler);
        else
            socket.read(buffer, handler);
    }

    private void readHeader()
    {
        // Clearing resets position and limit, so the reused buffer takes a full header again.
        header.clear();
        read(header, this::gotHeader);
    }

    private void gotHeader(IOError error)
    {
        if (stopped(error))
            return;
        header.flip();
        RecordInfo info = new RecordInfo(header);
        // ByteBuffer.allocate throws on a negative size, so such a header is reported as a
        // ReadError instead.
        if (info.getRecordSize() < 0)
        {
            fail(new IOError("Bad record size in " + info), IHandleKeepAliveError.KeepAliveError.ReadError);
            return;
        }
        ByteBuffer body = ByteBuffer.allocate(info.getRecordSize());
        read(body, bodyError -> gotBody(info, body, bodyError));
    }

    private void gotBody(RecordInfo info, ByteBuffer body, IOError error)
    {
        if (stopped(error))
            return;
        // Only a whole body counts as activity; a header alone does not put off the timeout.
        // Keep-alive bodies count too, though the next step does not pass them on.
        lastRead = System.currentTimeMillis();
        body.flip();
        if (info.getID() != WriterKeepAlive.keepAliveId)
            recordHandler.handle_read_record_keep_alive(factory.readRecord(info, body));
        // The handler may have cancelled this reader, so the next read starts only if it did not.
        if (!cancelled)
            readHeader();
    }

    private boolean stopped(IOError error)
    {
        // After a cancel or an earlier failure the callback is dropped, so an error is never
        // reported twice.
        if (cancelled || failed)
            return true;
        if (!error.isOK())
        {
            fail(error, IHandleKeepAliveError.KeepAliveError.ReadError);
            return true;
        }
        return false;
    }

    private void armTimer()
    {
        timer.set_expire_time(lastRead + timeout);
        timer.wait(this::timeout);
    }

    private void timeout(IOError error)
    {
        if (!error.isOK() || cancelled || failed)
            return;
        // The timer is not moved on each record, so on expiry it checks the age of lastRead. With
        // timeout 15000, a timer armed for lastRead 0 and a record at 10000, it wakes at 15000,
        // finds 5000 ms elapsed and rearms for 25000.
        if (System.currentTimeMillis() - lastRead >= timeout)
            fail(new IOError("No record within " + timeout + " ms"), IHandleKeepAliveError.KeepAliveError.ReadTimeout);
        else
            armTimer();
    }

    private void fail(IOError error, IHandleKeepAliveError.KeepAliveError type)
    {
        // failed is set and the timer stopped before the handler runs, so neither path reports
        // again, even if the handler calls back into this reader.
        failed = true;
        timer.cancel();
        errorHandler.handle_keep_alive_error(error, type);
    }
}
