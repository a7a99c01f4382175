package com.cydanex.asio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * A non-blocking TCP connection on an IOService. Each write sends its whole buffer, and writes
 * complete in the order they were made; each read fills its whole buffer, in order too.
 * cancel() closes the socket, and pending and later operations complete with a cancelled error.
 */
public class TCPSocket
{
    private final IOService service;
    private volatile int priority;
    private volatile boolean cancelled = false;
    // Loop thread only:
    private SocketChannel channel;
    private SelectionKey key;
    private Op connecting;
    private final ArrayDeque<Op> reads = new ArrayDeque<>();
    private final ArrayDeque<Op> writes = new ArrayDeque<>();

    public TCPSocket(IOService service)
    {
        this(service, 0);
    }

    /**
     * @param priority the default priority of this socket's handlers
     */
    public TCPSocket(IOService service, int priority)
    {
        this.service = service;
        this.priority = priority;
    }

    /**
     * An accepted connection.
     */
    TCPSocket(IOService service, int priority, SocketChannel channel)
    {
        this(service, priority);
        this.channel = channel;
    }

    public IOService getIOService()
    {
        return service;
    }

    /**
     * Sets the priority of the handlers of operations started from now on.
     */
    public void setDefaultPriority(int priority)
    {
        this.priority = priority;
    }

    public void connect(SocketAddress address, IHandleConnect handler)
    {
        start(new Op(null, priority, handler::handle_connect), op -> {
            try
            {
                channel = SocketChannel.open();
                key = null; // a failed connect closed the previous channel and so its key
                channel.configureBlocking(false);
                connecting = op;
                if (channel.connect(address))
                    connected();
                else
                    update();
            }
            catch (IOException e)
            {
                connectFailed(e);
            }
        });
    }

    public void write(ByteBuffer buffer, IHandleWrite handler)
    {
        start(new Op(buffer, priority, handler::handle_write), op -> {
            writes.add(op);
            flush();
        });
    }

    /**
     * Reads until the buffer is full, then calls the handler with the default priority.
     */
    public void read(ByteBuffer buffer, Consumer<IOError> handler)
    {
        read(buffer, priority, handler);
    }

    /**
     * Reads until the buffer is full, then calls the handler with the given priority. The end of
     * the stream completes the read with an error.
     */
    public void read(ByteBuffer buffer, int priority, Consumer<IOError> handler)
    {
        start(new Op(buffer, priority, handler), op -> {
            reads.add(op);
            fill();
        });
    }

    /**
     * Closes the socket; pending operations complete with a cancelled error.
     */
    public void cancel()
    {
        cancelled = true;
        service.execute(() -> {
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    // closed anyway
                }
            }
            if (connecting != null)
                complete(connecting, IOError.CANCELLED);
            connecting = null;
            failAll(reads, IOError.CANCELLED);
            failAll(writes, IOError.CANCELLED);
        });
    }

    public boolean cancelled()
    {
        return cancelled;
    }

    private static final class Op
    {
        final ByteBuffer buffer;
        final int priority;
        final Consumer<IOError> handler;

        Op(ByteBuffer buffer, int priority, Consumer<IOError> handler)
        {
            this.buffer = buffer;
            this.priority = priority;
            this.handler = handler;
        }
    }

    private void start(Op op, Consumer<Op> action)
    {
        service.execute(() -> {
            service.begin();
            if (cancelled)
                complete(op, IOError.CANCELLED);
            else
                action.accept(op);
        });
    }

    private void complete(Op op, IOError error)
    {
        service.complete(op.priority, () -> op.handler.accept(error));
    }

    private void failAll(ArrayDeque<Op> ops, IOError error)
    {
        while (!ops.isEmpty())
            complete(ops.poll(), error);
    }

    private void connected()
    {
        complete(connecting, IOError.OK);
        connecting = null;
        update();
    }

    private void connectFailed(IOException e)
    {
        complete(connecting, IOError.of(e));
        connecting = null;
        try
        {
            channel.close();
        }
        catch (IOException e2)
        {
            // closed anyway
        }
    }

    private void flush()
    {
        try
        {
            while (!writes.isEmpty())
            {
                Op op = writes.peek();
                service.addWritten(channel.write(op.buffer));
                if (op.buffer.hasRemaining())
                    break;
                complete(writes.poll(), IOError.OK);
            }
        }
        catch (IOException e)
        {
            // Later writes cannot follow a partly written buffer.
            failAll(writes, IOError.of(e));
        }
        update();
    }

    private void fill()
    {
        try
        {
            while (!reads.isEmpty())
            {
                Op op = reads.peek();
                if (op.buffer.hasRemaining())
                {
                    int n = channel.read(op.buffer);
                    if (n < 0)
                    {
                        failAll(reads, new IOError("End of stream"));
                        break;
                    }
                    service.addRead(n);
                    if (op.buffer.hasRemaining())
                        break;
                }
                complete(reads.poll(), IOError.OK);
            }
        }
        catch (IOException e)
        {
            failAll(reads, IOError.of(e));
        }
        update();
    }

    /**
     * Selects the events that pending operations wait for.
     */
    private void update()
    {
        if (!channel.isOpen())
            return;
        int ops = (connecting != null ? SelectionKey.OP_CONNECT : 0)
                | (reads.isEmpty() ? 0 : SelectionKey.OP_READ)
                | (writes.isEmpty() ? 0 : SelectionKey.OP_WRITE);
        try
        {
            if (key == null)
            {
                if (ops != 0)
                    key = channel.register(service.selector(), ops, (Runnable) this::selected);
            }
            else
            {
                key.interestOps(ops);
            }
        }
        catch (IOException e)
        {
            // Only a closed channel cannot register, and cancel() completes its operations.
        }
    }

    private void selected()
    {
        int ops = key.readyOps();
        if ((ops & SelectionKey.OP_CONNECT) != 0)
        {
            try
            {
                if (channel.finishConnect())
                    connected();
            }
            catch (IOException e)
            {
                connectFailed(e);
                return;
            }
        }
        if ((ops & SelectionKey.OP_READ) != 0)
            fill();
        if ((ops & SelectionKey.OP_WRITE) != 0)
            flush();
    }
}
