package com.cydanex.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Protocol
{
    /**
     * The low 16 bits of the id, which vary within one record type; the upper 16 bits select the
     * type.
     */
    public static int getType(RecordInfo header)
    {
        return header.getID() & 0xffff;
    }

    // Strings inside SignIn and Shutdown: an int byte count, -1 for null, then UTF-8 bytes.

    static int sizeOf(String s)
    {
        return 4 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    static void putString(ByteBuffer buffer, String s)
    {
        if (s == null)
        {
            buffer.putInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    static String getString(ByteBuffer buffer)
    {
        int n = buffer.getInt();
        return n < 0 ? null : new String(Helpers.getBytes(buffer, n), StandardCharsets.UTF_8);
    }
}
