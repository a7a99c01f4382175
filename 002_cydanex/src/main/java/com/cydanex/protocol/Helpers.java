package com.cydanex.protocol;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reading and writing the fields of protocol records.
 */
public class Helpers
{
    /**
     * Writes 16 bytes; a null UUID is written as 16 zero bytes, which getUUID reads back as null.
     */
    public static void putUUID(ByteBuffer buf, UUID uuid)
    {
        buf.putLong(uuid == null ? 0 : uuid.getMostSignificantBits());
        buf.putLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
    }

    public static UUID getUUID(ByteBuffer buf)
    {
        long most = buf.getLong();
        long least = buf.getLong();
        return most == 0 && least == 0 ? null : new UUID(most, least);
    }

    public static byte[] getBytes(ByteBuffer buf, int n)
    {
        byte[] bytes = new byte[n];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Reads n bytes in the default charset, as String.getBytes() writes them.
     */
    public static String getString(ByteBuffer buf, int n)
    {
        return new String(getBytes(buf, n));
    }
}
