/*
 * Writes a stream file holding one sequence block and one latest block, then reads them back
 * header by header through BlockIO.readBlock. A further header read throws EOFException at the end
 * of the stream. With an unknown block id and the flag set, readBlock returns null and consumes
 * only the header.
 */
package com.cydanex.dataflow.storeddata.stream;

import static org.junit.jupiter.api.Assertions.*;

import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.url.StreamFiles;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockIOTest {
    @Test
    void readBlockSkipsBodiesAndEndsWithEOF(@TempDir Path dir) throws Exception {
        TypeDescriptor seq = new TypeDescriptor(new UUID(1, 1), new UUID(2, 2), 0x20000001);
        TypeDescriptor latest = new TypeDescriptor(new UUID(1, 1), 0x10000001);
        try (DataInputStream in = new DataInputStream(StreamFiles.write(dir.resolve("s"),
                StreamFiles.seqBlock(seq, 1, 3),
                new LatestDataBlock(latest, List.of(new DataLatestBytes(new UUID(3, 3), 5, null))))
                .openStream())) {
            // Each block is read by constructing a BlockHeader from the stream and passing it to
            // readBlock. The block class and descriptor come back as written.
            Block b = BlockIO.readBlock(in, new BlockHeader(in), false);
            assertTrue(b instanceof SequenceDataBlock);
            assertEquals(seq, b.getTypeDescriptor());
            b = BlockIO.readBlock(in, new BlockHeader(in), false);
            assertTrue(b instanceof LatestDataBlock);
            assertEquals(latest, b.getTypeDescriptor());
            assertThrows(EOFException.class, () -> new BlockHeader(in));
        }
    }

    @Test
    void unknownIdGivesNullWithTheBodyUnread() throws Exception {
        // Three big-endian ints, 9, 4 and 7, with 9 an id that readBlock does not know.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                new byte[] {0, 0, 0, 9, 0, 0, 0, 4, 0, 0, 0, 7}));
        assertNull(BlockIO.readBlock(in, new BlockHeader(in), true));
        // The header consumed the first two ints, and the int 7 after them is still unread in the
        // stream.
        assertEquals(7, in.readInt());
    }
}
