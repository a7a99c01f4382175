/*
 * Reads framed records from a stream. Each record is a fixed-size header, whose length the record
 * factory gives, followed by as many body bytes as the header's RecordInfo reports. The factory
 * then builds the IRecord from those body bytes. One reusable byte array holds the header and then
 * the body, so each ByteBuffer handed to the factory shares that array.
 */
package com.cydanex.fileio.record;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.protocol.RecordInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FileRecordReader extends java.io.DataInputStream {
      public class ProtocolError extends Exception {}

      public FileRecordReader(InputStream input, IRecordFactory recordFactory)
          throws FileNotFoundException {
        super(input);
        this.recordFactory_ = recordFactory;
      }

      public boolean eof() { return endOfInput_; }
      
      public IRecord read_record() throws IOException, ProtocolError {
        final int lHeaderSize = recordFactory_.getHeaderSize();
        int lSizeToRead = lHeaderSize;
        int lSizeRead = 0;
        int lNewSizeRead;
        // A single read may return fewer bytes than asked, so loop until the header is complete.
        while ( lSizeToRead > 0 ) {
          lNewSizeRead = read(buffer_,lSizeRead,lSizeToRead);
          if ( lNewSizeRead < 0 ) {
            endOfInput_ = true;
            // End of stream before any header byte is a clean end (null); a partial header is a
            // ProtocolError.
            if ( lSizeRead == 0 ) {
              return null;
            } else { 
              throw new ProtocolError();
            }
          }
          lSizeRead += lNewSizeRead;
          lSizeToRead -= lNewSizeRead;
        }

        // buffer_ now contains the record header
        ByteBuffer buf = ByteBuffer.wrap(buffer_,0,lHeaderSize);
        RecordInfo ri = new RecordInfo(buf);

        final int lRecordSize = ri.getRecordSize();
        if ( lRecordSize < 0 ) {
          throw new ProtocolError();
        }
        // Grow by doubling, e.g. 512 for a 1500-byte body becomes 1024, then 2048.
        if ( buffer_.length < lRecordSize ) {
          int lNewSize = buffer_.length;
          while ( lNewSize < lRecordSize ) {
            // Doubling past this would overflow int, so take the exact size.
            if ( lNewSize > Integer.MAX_VALUE / 2 ) {
              lNewSize = lRecordSize;
              break;
            }
            lNewSize <<= 1; // should be plenty enough
          }
          buffer_ = new byte[lNewSize];
        }

        lSizeRead = 0;
        lSizeToRead = lRecordSize;
        while ( lSizeToRead > 0 ) {
          lNewSizeRead = read(buffer_,lSizeRead,lSizeToRead);
          if ( lNewSizeRead < 0 ) {
            endOfInput_ = true;
            throw new ProtocolError();
          }
          lSizeRead += lNewSizeRead;
          lSizeToRead -= lNewSizeRead;
        }

        // now create record
        buf = ByteBuffer.wrap(buffer_,0,lRecordSize);
        return recordFactory_.readRecord(ri,buf);
      }

      private byte[] buffer_ = new byte[512];
      private boolean endOfInput_ = false;
      private final IRecordFactory recordFactory_;
}
