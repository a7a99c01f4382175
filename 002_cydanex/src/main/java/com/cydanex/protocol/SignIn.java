package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.utils.Duration;

import java.nio.ByteBuffer;

/**
 * The first record each side sends: group (may be null), identifier, a custom value whose meaning
 * depends on the protocol, and the keep-alive interval. The body is the group, the identifier,
 * the long custom value and the keep-alive as a long of milliseconds.
 */
public class SignIn implements IRecord
{
    private static final int ID = 0x01000000;

    /**
     * Decodes SignIn records; any other id gives null.
     */
    public static final IRecordFactory signInFactory = new ARecordFactory()
    {
        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer)
        {
            return header.getID() == ID ? new SignIn(header, buffer) : null;
        }
    };

    private final String group;
    private final String identifier;
    private final long custom;
    private final Duration keepAlive;

    public SignIn(String group, String identifier, long custom, Duration keepAlive)
    {
        this.group = group;
        this.identifier = identifier;
        this.custom = custom;
        this.keepAlive = keepAlive;
    }

    public SignIn(RecordInfo header, ByteBuffer buffer)
    {
        this(Protocol.getString(buffer), Protocol.getString(buffer), buffer.getLong(),
             new Duration(buffer.getLong(), Duration.Unit.MILLISECONDS));
    }

    public String get_group()
    {
        return group;
    }

    public String get_identifier()
    {
        return identifier;
    }

    public long custom()
    {
        return custom;
    }

    public Duration get_keep_alive()
    {
        return keepAlive;
    }

    @Override
    public RecordInfo getHeader()
    {
        return new RecordInfo(ID, Protocol.sizeOf(group) + Protocol.sizeOf(identifier) + 16);
    }

    @Override
    public void toBuffer(ByteBuffer buffer)
    {
        Protocol.putString(buffer, group);
        Protocol.putString(buffer, identifier);
        buffer.putLong(custom);
        buffer.putLong(keepAlive.inMillis());
    }

    @Override
    public String toString()
    {
        return "SignIn group " + group + ", identifier " + identifier + ", custom " + custom
                + ", keep-alive " + keepAlive;
    }
}
