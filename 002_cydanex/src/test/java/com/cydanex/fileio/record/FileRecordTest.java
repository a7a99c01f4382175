/*
 * Writes two SignIn records to a file with FileRecordWriter and reads them back with
 * FileRecordReader, comparing each pair by its encoded bytes. It then checks how end of file is
 * reported, and that input cut short raises ProtocolError. The reader takes any input stream and
 * the SignIn factory, so the truncation cases read from byte arrays instead of the file.
 */
package com.cydanex.fileio.record;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.protocol.SignIn;
import com.cydanex.utils.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileRecordTest
{
    @TempDir
    File dir;

    @Test
    void writtenRecordsReadBackThenEofAndTruncationIsProtocolError() throws Exception
    {
        // The second record has a null first argument, so the round trip also covers a null field.
        List<IRecord> records = List.of(
            new SignIn("group", "first", 1L, new Duration(5, Duration.Unit.SECONDS)),
            new SignIn(null, "second", 2L, new Duration(3, Duration.Unit.SECONDS)));
        File file = new File(dir, "records");
        try (FileRecordWriter writer = new FileRecordWriter(file))
        {
            for (IRecord record : records)
                writer.write_record(record);
        }

        try (FileRecordReader reader = new FileRecordReader(new FileInputStream(file), SignIn.signInFactory))
        {
            // The records are compared by their buffers from allocate_and_encode rather than by
            // object equality.
            for (IRecord record : records)
                assertEquals(RecordWriter.allocate_and_encode(record),
                             RecordWriter.allocate_and_encode(reader.read_record()));
            // eof() is still false after the last record is read; only the read that returns null
            // at the end of the stream sets it.
            assertFalse(reader.eof());
            assertNull(reader.read_record());
            assertTrue(reader.eof());
        }

        // Cut inside the second record's header, then inside its body.
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first record's encoded length is the offset where the second record starts, so
        // second + 4 leaves four bytes of it and bytes.length - 1 drops only its last byte.
        int second = RecordWriter.allocate_and_encode(records.get(0)).remaining();
        for (int cut : new int[] {second + 4, bytes.length - 1})
        {
            FileRecordReader reader = new FileRecordReader(
                new ByteArrayInputStream(Arrays.copyOf(bytes, cut)), SignIn.signInFactory);
            // Both cuts leave the first record whole, so it still reads, and the cut second record
            // throws instead of giving the null of a clean end.
            assertNotNull(reader.read_record());
            assertThrows(FileRecordReader.ProtocolError.class, reader::read_record);
        }
    }
}
