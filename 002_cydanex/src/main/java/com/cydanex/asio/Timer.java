package com.cydanex.asio;

/**
 * A one-shot timer: set_expire_time, then wait(handler); the handler is called once, OK on
 * expiry or cancelled after cancel(). A timer can be armed again after its handler ran.
 */
public class Timer
{
    private final IOService service;
    private volatile long expireTime;
    // Loop thread only:
    private long expiry;
    private IHandleTimeout handler;
    private IOError result;
    private boolean armed;

    public Timer(IOService service)
    {
        this.service = service;
    }

    /**
     * @param time absolute time in System.currentTimeMillis() milliseconds
     */
    public void set_expire_time(long time)
    {
        expireTime = time;
    }

    public void wait(IHandleTimeout handler)
    {
        final long time = expireTime;
        service.execute(() -> {
            this.handler = handler;
            expiry = time;
            result = IOError.OK;
            armed = true;
            service.begin();
            service.arm(this);
        });
    }

    /**
     * A pending wait completes with a cancelled error, also when it has expired but its handler
     * has not run yet.
     */
    public void cancel()
    {
        service.execute(() -> {
            if (handler == null)
                return;
            result = IOError.CANCELLED;
            if (armed)
            {
                service.disarm(this);
                expired();
            }
        });
    }

    long expiry()
    {
        return expiry;
    }

    void expired()
    {
        armed = false;
        service.complete(0, this::dispatch);
    }

    private void dispatch()
    {
        IHandleTimeout h = handler;
        handler = null;
        h.handle_timeout(result);
    }
}
