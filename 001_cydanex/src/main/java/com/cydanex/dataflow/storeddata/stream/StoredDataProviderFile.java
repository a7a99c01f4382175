/*
 * Reads stored blocks from a local file by giving StoredDataProviderStream an opener that opens
 * the file read-only as a RandomAccessFile on every call, so each scan and query starts again at
 * byte 0. The identifier uses only the file name, not its directory.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StoredDataProviderFile extends StoredDataProviderStream {
    private static final class FileStreamReader extends RandomAccessFile implements IStreamReader {
        public FileStreamReader(File file) throws FileNotFoundException {
            super(file, "r");
        }
    }

    public StoredDataProviderFile(final File file) {
        super(new IStreamReaderOpener() {
            @Override
            public final String identifier() {
                return "file:" + file.getName();
            }

            @Override
            public final IStreamReader open() throws IOException {
                return new FileStreamReader(file);
            }
        });
    }
}
