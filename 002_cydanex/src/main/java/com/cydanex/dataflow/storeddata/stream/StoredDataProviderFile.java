/*
 * Serves stored data from a local file. The identifier is "file:" plus the bare file name, and
 * each open creates a new read-only RandomAccessFile.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StoredDataProviderFile extends StoredDataProviderStream
{
    /**
     * RandomAccessFile already implements DataInput and Closeable, so it satisfies IStreamReader
     * with no added methods.
     */
    private static class StreamReaderImpl extends RandomAccessFile implements IStreamReader
    {
        public StreamReaderImpl(File file) throws FileNotFoundException
        {
            super(file, "r"); // read only
        }
    }
    public StoredDataProviderFile(final File file)
    {
        super(new IStreamReaderOpener() {
            @Override
            public String identifier() {
                return "file:" + file.getName();
            }
            @Override
            public IStreamReader open() throws IOException {
                return new StreamReaderImpl(file);
            }
        });
    }
}
