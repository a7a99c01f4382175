package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes block streams for tests, as the stored-data providers read them.
 */
public class StreamFiles {
    /**
     * Writes each block as BlockHeader's 8 bytes (id, body size) and then its body, and returns the
     * file's URL.
     */
    public static URL write(Path file, Block... blocks) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            for (Block b : blocks) {
                out.writeInt(b.id());
                out.writeInt(b.size());
                b.toStream(out);
            }
        }
        return file.toUri().toURL();
    }

    /**
     * A block of the sequences first..last, sequence s at time s * 100 with payload {s}.
     */
    public static SequenceDataBlock seqBlock(TypeDescriptor d, int first, int last) {
        List<DataSequenceTimeBytes> data = new ArrayList<>();
        for (int s = first; s <= last; s++) {
            data.add(new DataSequenceTimeBytes(s, s * 100L, new byte[] {(byte) s}));
        }
        return new SequenceDataBlock(d, first, last, data);
    }
}
