package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

/**
 * An online message of type 0x32, such as the "LIVE STOP" sent at the end of a played file. Layout:
 * long time, the two ints, then the text and the extra bytes, each prefixed by its int length (a
 * null extra has length 0).
 */
public class DataOnlineMessage implements IData {
    private static final int type = 0x32;

    private final long time;
    private final int value1;
    private final int value2;
    private final byte[] text;
    private final byte[] extra;

    public DataOnlineMessage(long time, int value1, int value2, String text, byte[] extra) {
        this.time = time;
        this.value1 = value1;
        this.value2 = value2;
        this.text = text.getBytes();
        this.extra = extra == null ? new byte[0] : extra;
    }

    @Override
    public int size() {
        return 8 + 4 + 4 + 4 + text.length + 4 + extra.length;
    }

    @Override
    public int id() {
        return type;
    }

    @Override
    public void to_buffer(ByteBuffer buffer) {
        buffer.putLong(time);
        buffer.putInt(value1);
        buffer.putInt(value2);
        buffer.putInt(text.length);
        buffer.put(text);
        buffer.putInt(extra.length);
        buffer.put(extra);
    }
}
