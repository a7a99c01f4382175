package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.protocol.Helpers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BlockIO {
    /**
     * Reads the body that follows header, or skips its records when read is false: ids 1 and 5
     * are latest blocks, 2 and 6 sequence blocks. Any other id gives null with the body left
     * unread. A stream ending inside the body is an IOException, not an EOFException, so that it
     * is not taken for the normal end of the stream.
     */
    public static Block readBlock(DataInput in, BlockHeader header, boolean read) throws IOException {
        try {
            switch (header.getId()) {
                case 1:
                case 5:
                    return new LatestDataBlock(in, header, read);
                case 2:
                case 6:
                    return new SequenceDataBlock(in, header, read);
                default:
                    return null;
            }
        } catch (EOFException ex) {
            throw new IOException("Stream ends inside block " + header.getId(), ex);
        }
    }

    // 16 bytes, read as Helpers.getUUID reads them
    public static UUID readUUID(DataInput in) throws IOException {
        byte[] b = new byte[16];
        in.readFully(b);
        return Helpers.getUUID(ByteBuffer.wrap(b));
    }

    // 16 bytes, written as Helpers.putUUID writes them
    public static void writeUUID(DataOutput out, UUID uuid) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(16);
        Helpers.putUUID(b, uuid);
        out.write(b.array());
    }
}
