package com.cydanex.asio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listens on a TCP port from construction on; each accept() accepts one connection. Port 0 binds
 * a free port, which getPort() reports. A port that cannot be bound makes the constructor throw
 * an UncheckedIOException holding the bind error.
 */
public class Acceptor
{
    private final IOService service;
    private final int priority;
    private final ServerSocketChannel channel;
    private final int port;
    private volatile boolean cancelled = false;
    // Loop thread only:
    private SelectionKey key;
    private IHandleAccept handler;

    public Acceptor(IOService service, int port)
    {
        this(service, port, 0);
    }

    /**
     * @param priority the priority of the accept handlers, and the default priority of the
     *                 accepted sockets
     * @throws UncheckedIOException if the port cannot be bound
     */
    public Acceptor(IOService service, int port, int priority)
    {
        this.service = service;
        this.priority = priority;
        ServerSocketChannel ch = null;
        try
        {
            ch = ServerSocketChannel.open();
            ch.configureBlocking(false);
            ch.bind(new InetSocketAddress(port));
            port = ((InetSocketAddress) ch.getLocalAddress()).getPort();
        }
        catch (IOException e)
        {
            close(ch);
            throw new UncheckedIOException(e);
        }
        this.channel = ch;
        this.port = port;
    }

    public IOService getIOService()
    {
        return service;
    }

    public int getPort()
    {
        return port;
    }

    public void accept(IHandleAccept handler)
    {
        service.execute(() -> {
            service.begin();
            if (cancelled)
                complete(handler, null, IOError.CANCELLED);
            else
            {
                this.handler = handler;
                selected();
            }
        });
    }

    /**
     * Stops listening; a pending accept completes with a cancelled error.
     */
    public void cancel()
    {
        cancelled = true;
        service.execute(() -> {
            close(channel);
            if (handler != null)
                complete(handler, null, IOError.CANCELLED);
            handler = null;
        });
    }

    public boolean is_cancelled()
    {
        return cancelled;
    }

    private void complete(IHandleAccept handler, TCPSocket socket, IOError error)
    {
        service.complete(priority, () -> handler.handle_accept(socket, error));
    }

    private void selected()
    {
        try
        {
            SocketChannel accepted = channel.accept();
            if (accepted != null)
            {
                accepted.configureBlocking(false);
                complete(handler, new TCPSocket(service, priority, accepted), IOError.OK);
                handler = null;
            }
            int ops = handler != null ? SelectionKey.OP_ACCEPT : 0;
            if (key == null)
                key = channel.register(service.selector(), ops, (Runnable) this::selected);
            else
                key.interestOps(ops);
        }
        catch (IOException e)
        {
            if (handler != null)
                complete(handler, null, IOError.of(e));
            handler = null;
        }
    }

    private static void close(ServerSocketChannel ch)
    {
        if (ch == null)
            return;
        try
        {
            ch.close();
        }
        catch (IOException e)
        {
            // closed anyway
        }
    }
}
