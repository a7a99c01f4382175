/*
 * Round-trips a TypeDescriptor, with and without race, through its full fixed-size buffer form and
 * its trimmed form. The trimmed reader must be told whether a race UUID follows.
 */
package com.cydanex.dataflow.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TypeDescriptorTest {
    @Test
    void bothBufferFormsReadBackWhatTheyWrote() {
        UUID event = new UUID(1, 1);
        for (TypeDescriptor d : List.of(new TypeDescriptor(event, new UUID(2, 2), 0x2044521e),
                new TypeDescriptor(event, 0x2044521e))) {
            ByteBuffer b = ByteBuffer.allocate(TypeDescriptor.size);
            d.toBuffer(b);
            assertEquals(TypeDescriptor.size, b.position());
            assertEquals(d, new TypeDescriptor(b.flip()));

            b.clear();
            d.toBufferTrim(b);
            // The trimmed form writes only the fields present: 16-byte event, 16-byte race and
            // 4-byte type make 36; without race it is 16 + 4 = 20.
            assertEquals(d.hasRace() ? 36 : 20, b.position());
            assertEquals(d, new TypeDescriptor(b.flip(), d.hasRace()));
        }
        // toString gives the event, a bar and the type in lowercase hex.
        assertEquals(event + "|2044521e", new TypeDescriptor(event, 0x2044521e).toString());
    }
}
