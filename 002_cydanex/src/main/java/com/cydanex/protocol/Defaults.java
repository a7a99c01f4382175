package com.cydanex.protocol;

import com.cydanex.utils.Duration;

/**
 * Default intervals of the TCP protocols. The timeout is longer than any keep-alive.
 */
public class Defaults
{
    public static final Duration DefaultKeepAlive = new Duration(5, Duration.Unit.SECONDS);
    public static final Duration DefaultTimeout = new Duration(15, Duration.Unit.SECONDS);
    public static final Duration DefaultReconnect = new Duration(5, Duration.Unit.SECONDS);
    public static final Duration DefaultListenRetry = new Duration(5, Duration.Unit.SECONDS);
}
