package com.cydanex.asio;

/**
 * The outcome of an asynchronous operation, handed to its handler.
 */
public class IOError
{
    static final IOError OK = new IOError(null, false);
    static final IOError CANCELLED = new IOError("Operation cancelled", true);

    private final String message;
    private final boolean cancelled;

    /**
     * A failed operation; the message names the cause.
     */
    public IOError(String message)
    {
        this(message, false);
    }

    private IOError(String message, boolean cancelled)
    {
        this.message = message;
        this.cancelled = cancelled;
    }

    static IOError of(Exception e)
    {
        return new IOError(e.toString());
    }

    public boolean isOK()
    {
        return message == null;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public String toString()
    {
        return isOK() ? "OK" : message;
    }
}
