/*
 * Callback for TCPSocket.connect: OK, the connect failure, or cancelled.
 */
package com.cydanex.asio;

public interface IHandleConnect
{
    void handle_connect(IOError error);
}
