/*
 * Callback with the IOError of a write on a keep-alive session.
 */
package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;

public interface IHandleWriteKeepAlive
{
    void handle_write_keep_alive(IOError error);
}
