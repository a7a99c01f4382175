package com.cydanex.dataflow.storeddata.stream;

import java.io.DataInput;
import java.io.IOException;

/**
 * The 8 bytes before each block body: int id, then int body size.
 */
public class BlockHeader {
    private final int id;
    private final int size;

    /**
     * Throws EOFException when the stream is at its end.
     */
    public BlockHeader(DataInput in) throws IOException {
        id = in.readInt();
        size = in.readInt();
    }

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }
}
