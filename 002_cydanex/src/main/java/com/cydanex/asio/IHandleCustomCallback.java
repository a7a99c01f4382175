package com.cydanex.asio;

/**
 * Work posted to the IO service with add_custom_callback; it runs on the IO service's thread.
 */
public interface IHandleCustomCallback
{
    void handle_custom_callback();
}
