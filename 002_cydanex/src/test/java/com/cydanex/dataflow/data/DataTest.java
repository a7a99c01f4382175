/*
 * Checks how data type ids are classified and the byte layout in which an online message is
 * written.
 */
package com.cydanex.dataflow.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class DataTest {
    @Test
    void typeKindsComeFromTheTopFourBits() {
        assertTrue(DataTypes.isSequenceTimeType(0x2044521e));
        assertFalse(DataTypes.isLatestType(0x2044521e));
        assertTrue(DataTypes.isLatestType(0x10000001));
        assertFalse(DataTypes.isSequenceTimeType(0x10000001));
        assertFalse(DataTypes.isSequenceTimeType(0x32) || DataTypes.isLatestType(0x32));
        assertEquals("00000032", DataTypes.dataTypeToString(0x32));
    }

    @Test
    void onlineMessageWritesExactlyItsSize() {
        ByteBuffer b = ByteBuffer.wrap(DataHelper.dataToBytes(
                new DataOnlineMessage(5, 1, 2, "LIVE STOP", null)));
        assertEquals(5, b.getLong());
        assertEquals(1, b.getInt());
        assertEquals(2, b.getInt());
        // 9 is the length of "LIVE STOP", which follows as nine bytes; the null last argument is
        // written as a zero int, after which nothing remains.
        assertEquals(9, b.getInt());
        b.position(b.position() + 9);
        assertEquals(0, b.getInt());
        assertFalse(b.hasRemaining());
    }
}
