package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;

import java.nio.ByteBuffer;

/**
 * Tells the peer that the connection is closed, with a severity and a message. The body is the
 * int severity, then the message.
 */
public class Shutdown implements IRecord
{
    private static final int ID = 0x02000000;

    private final int severity;
    private final String message;

    public Shutdown(int severity, String message)
    {
        this.severity = severity;
        this.message = message;
    }

    public static Shutdown create(RecordInfo header, ByteBuffer buffer)
    {
        int severity = buffer.getInt();
        return new Shutdown(severity, Protocol.getString(buffer));
    }

    public int getSeverity()
    {
        return severity;
    }

    @Override
    public RecordInfo getHeader()
    {
        return new RecordInfo(ID, 4 + Protocol.sizeOf(message));
    }

    @Override
    public void toBuffer(ByteBuffer buffer)
    {
        buffer.putInt(severity);
        Protocol.putString(buffer, message);
    }

    @Override
    public String toString()
    {
        return "Shutdown (severity " + severity + ") " + message;
    }
}
