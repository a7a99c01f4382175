/*
 * Wraps a java.util.logging logger found by name, with one wrapper created per getLogger call.
 * Each level method forwards to log(), which maps the level, turns the message into text with
 * String.valueOf (null becomes "null") and passes any throwable along. Loggable levels follow the
 * java.util.logging configuration.
 */
package com.cydanex.autolog;

import java.util.logging.Level;

/**
 * Logging over java.util.logging: debug is FINE, info INFO, warn WARNING and error SEVERE.
 */
public class Logger
{
    private final java.util.logging.Logger logger;

    private Logger(String name)
    {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> c)
    {
        return new Logger(c.getName());
    }

    public static Logger getLogger(String name)
    {
        return new Logger(name);
    }

    public boolean isInfoEnabled()
    {
        return logger.isLoggable(Level.INFO);
    }

    public void debug(Object message) { log(Level.FINE, message, null); }
    public void info(Object message) { log(Level.INFO, message, null); }
    public void warn(Object message) { log(Level.WARNING, message, null); }
    public void warn(Object message, Throwable t) { log(Level.WARNING, message, t); }
    public void error(Object message) { log(Level.SEVERE, message, null); }
    public void error(Object message, Throwable t) { log(Level.SEVERE, message, t); }

    private void log(Level level, Object message, Throwable t)
    {
        // Checking first means a message's toString only runs for records that will be logged;
        // logp names the logger as the source class instead of letting java.util.logging infer the
        // caller.
        if (logger.isLoggable(level))
            logger.logp(level, logger.getName(), null, String.valueOf(message), t);
    }
}
