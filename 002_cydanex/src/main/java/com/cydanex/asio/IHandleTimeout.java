package com.cydanex.asio;

public interface IHandleTimeout
{
    /**
     * OK when the timer expired, cancelled when it was cancelled first.
     */
    void handle_timeout(IOError error);
}
