/*
 * Gives a block stream's identifier and opens a reader on it.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.IOException;

public interface IStreamReaderOpener
{
    String identifier();
    IStreamReader open() throws IOException;

}
