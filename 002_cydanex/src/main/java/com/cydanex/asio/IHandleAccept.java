package com.cydanex.asio;

public interface IHandleAccept
{
    /**
     * The socket is null unless the error is OK.
     */
    void handle_accept(TCPSocket socket, IOError error);
}
