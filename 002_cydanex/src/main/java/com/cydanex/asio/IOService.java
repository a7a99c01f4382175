package com.cydanex.asio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * One event loop over a java.nio Selector. run() calls every handler on the thread that runs it.
 * Operations (socket, acceptor and timer calls, add_custom_callback) may be started from any
 * thread: on the loop thread they take effect at once, from another thread they are posted to
 * the loop and the selector is woken. Handlers that are ready in the same round run by priority,
 * higher first, and in order of completion within one priority.
 */
public class IOService
{
    private final Selector selector;
    /** Work posted from other threads; guarded by itself. */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final PriorityQueue<Timer> timers =
            new PriorityQueue<>(Comparator.comparingLong(Timer::expiry));
    /** Handlers completed during this round, dispatched in the next one. */
    private PriorityQueue<Ready> ready = new PriorityQueue<>();
    /** Handlers of the round being dispatched; a handler's exception leaves the rest here. */
    private PriorityQueue<Ready> round = new PriorityQueue<>();
    private volatile Thread loopThread;
    /** Started operations whose handler is not queued yet: socket operations and timer waits. */
    private int pending;
    private long sequence;
    private volatile long readCount;
    private volatile long writeCount;

    public IOService()
    {
        try
        {
            selector = Selector.open();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs handlers until no work is left: no pending operation, timer or callback. An exception
     * thrown by a handler leaves run(); a later run() goes on with the remaining work.
     */
    public void run()
    {
        loopThread = Thread.currentThread();
        try
        {
            for (;;)
            {
                dispatch();
                boolean posted;
                synchronized (tasks)
                {
                    posted = !tasks.isEmpty();
                }
                if (!posted && ready.isEmpty() && pending == 0)
                    return;
                poll(posted || !ready.isEmpty());
                runTasks();
                expireTimers();
                PriorityQueue<Ready> next = ready;
                ready = round;
                round = next;
                dispatch();
            }
        }
        finally
        {
            loopThread = null;
        }
    }

    /**
     * Runs the callback on the IO service's thread.
     */
    public void add_custom_callback(IHandleCustomCallback callback)
    {
        execute(() -> enqueue(0, callback::handle_custom_callback));
    }

    /**
     * Bytes read over all sockets of this service.
     */
    public long get_read_count()
    {
        return readCount;
    }

    /**
     * Bytes written over all sockets of this service.
     */
    public long get_write_count()
    {
        return writeCount;
    }

    // Package-private: used by the sockets, the acceptor and the timer, on the loop thread unless
    // said otherwise.

    Selector selector()
    {
        return selector;
    }

    /**
     * Any thread: runs the task now on the loop thread, else posts it to the loop.
     */
    void execute(Runnable task)
    {
        if (Thread.currentThread() == loopThread)
        {
            task.run();
            return;
        }
        synchronized (tasks)
        {
            tasks.add(task);
        }
        selector.wakeup();
    }

    /** An operation was started; its handler comes through complete(). */
    void begin()
    {
        pending++;
    }

    /** Queues the handler of an operation started with begin(). */
    void complete(int priority, Runnable handler)
    {
        pending--;
        enqueue(priority, handler);
    }

    void arm(Timer timer)
    {
        timers.add(timer);
    }

    void disarm(Timer timer)
    {
        timers.remove(timer);
    }

    void addRead(long n)
    {
        readCount += n;
    }

    void addWritten(long n)
    {
        writeCount += n;
    }

    private void enqueue(int priority, Runnable handler)
    {
        ready.add(new Ready(priority, sequence++, handler));
    }

    private void dispatch()
    {
        while (!round.isEmpty())
            round.poll().handler.run();
    }

    private void runTasks()
    {
        for (;;)
        {
            Runnable task;
            synchronized (tasks)
            {
                task = tasks.poll();
            }
            if (task == null)
                return;
            task.run();
        }
    }

    /**
     * Waits for IO, without blocking when work is already there, and at most until the first
     * timer expires.
     */
    private void poll(boolean now)
    {
        try
        {
            long wait = timers.isEmpty() ? 0 : timers.peek().expiry() - System.currentTimeMillis();
            if (now || (!timers.isEmpty() && wait <= 0))
                selector.selectNow();
            else if (wait > 0)
                selector.select(wait);
            else
                selector.select();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        for (SelectionKey key : selector.selectedKeys())
        {
            if (key.isValid())
                ((Runnable) key.attachment()).run();
        }
        selector.selectedKeys().clear();
    }

    private void expireTimers()
    {
        long now = System.currentTimeMillis();
        while (!timers.isEmpty() && timers.peek().expiry() <= now)
            timers.poll().expired();
    }

    private static final class Ready implements Comparable<Ready>
    {
        final int priority;
        final long sequence;
        final Runnable handler;

        Ready(int priority, long sequence, Runnable handler)
        {
            this.priority = priority;
            this.sequence = sequence;
            this.handler = handler;
        }

        @Override
        public int compareTo(Ready that)
        {
            if (priority != that.priority)
                return priority > that.priority ? -1 : 1;
            return Long.compare(sequence, that.sequence);
        }
    }
}
