package com.cydanex.dataflow.storeddata.stream;

import com.cydanex.dataflow.protocol.TypeDescriptor;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One block of a stored-data stream. In the stream each block body follows a BlockHeader holding
 * id() and size().
 */
public interface Block {
    public int id();

    // Size of the body that toStream writes
    public int size();

    public void toStream(DataOutput out) throws IOException;

    public TypeDescriptor getTypeDescriptor();
}
