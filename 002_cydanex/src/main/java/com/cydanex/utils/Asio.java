package com.cydanex.utils;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;

public class Asio
{
    /**
     * Arms a new timer at now plus the duration; the handler is called once, OK on expiry or
     * cancelled after the returned timer's cancel().
     */
    public static Timer waitFromNowOnce(IOService service, Duration duration, IHandleTimeout handler)
    {
        Timer timer = new Timer(service);
        timer.set_expire_time(System.currentTimeMillis() + duration.inMillis());
        timer.wait(handler);
        return timer;
    }
}
