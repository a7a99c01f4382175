/*
 * Called after TCPSocket.write sends the whole buffer, or on error or cancel.
 */
package com.cydanex.asio;

public interface IHandleWrite
{
    void handle_write(IOError error);
}
