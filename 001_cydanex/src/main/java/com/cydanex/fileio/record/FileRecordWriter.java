/*
 * Writes records to a file, optionally appending, by encoding each record and writing the encoded
 * bytes.
 */
package com.cydanex.fileio.record;

import com.cydanex.asio.record.IRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileRecordWriter extends java.io.FileOutputStream {
      public FileRecordWriter(File file) 
        throws FileNotFoundException {
        super(file);
      }

      public FileRecordWriter(File file, boolean append) 
        throws FileNotFoundException {
        super(file,append);
      }

      public void write_record(IRecord record) 
        throws IOException {
        ByteBuffer b = com.cydanex.asio.record.RecordWriter.allocate_and_encode(record);
        // Writes only from the buffer's position for its remaining bytes, not the whole backing
        // array.
        this.write(b.array(), b.position(), b.remaining());
      }
}
