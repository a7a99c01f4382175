package com.cydanex.asio.record;

import com.cydanex.asio.IOError;

public interface IHandleReadRecord
{
    /**
     * The record is null when the error is not OK, or when the factory did not know its id.
     */
    void handle_read_record(IRecord record, IOError error);
}
