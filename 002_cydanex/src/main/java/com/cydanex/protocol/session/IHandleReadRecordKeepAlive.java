package com.cydanex.protocol.session;

import com.cydanex.asio.record.IRecord;

public interface IHandleReadRecordKeepAlive
{
    /**
     * The record is null when the factory did not know its id.
     */
    void handle_read_record_keep_alive(IRecord record);
}
