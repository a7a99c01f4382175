package com.cydanex.protocol.session;

import com.cydanex.asio.IOError;

public interface IHandleKeepAliveError
{
    enum KeepAliveError
    {
        /** Nothing arrived within the reader's timeout. */
        ReadTimeout,
        /** Reading failed or the stream ended; the IOError says which. */
        ReadError,
        /** Writing a keep-alive record failed. */
        WriteError
    }

    /**
     * For ReadTimeout the error only names the timeout.
     */
    void handle_keep_alive_error(IOError error, KeepAliveError type);
}
