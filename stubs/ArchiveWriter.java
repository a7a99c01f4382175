/*
 * Stand-in for the recorder that writes archive streams, which is not in these sources.
 *
 * Run as: java -cp target/classes stubs/ArchiveWriter.java DUMP OUT
 *
 * Plays an ascii dump through the project's LiveDataProviderAscii and writes what it gives to a
 * stream file: one SequenceDataBlock or LatestDataBlock per descriptor, each as BlockHeader's
 * 8 bytes (int id, int body size) followed by the block's toStream.
 */

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.LatestDataBlock;
import com.cydanex.dataflow.storeddata.stream.SequenceDataBlock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ArchiveWriter
{
    public static void main(String[] args) throws Exception
    {
        File dump = new File(args[0]);
        IOService service = new IOService();
        LiveDataProviderAscii player = new LiveDataProviderAscii(service, dump);

        // Data lines: "time type date time item event [race] [payload]", the race when it looks
        // like a UUID. Every descriptor of a sequence-time or latest type is subscribed.
        Map<TypeDescriptor, List<byte[]>> records = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dump.toPath()))
        {
            String[] items = line.trim().split(" ");
            if (items.length < 6 || items.length > 8)
                continue;
            int type = Integer.parseInt(items[1], 16);
            UUID event = UUID.fromString(items[5]);
            boolean hasRace = items.length >= 7 && items[6].length() == 36 && items[6].charAt(8) == '-';
            TypeDescriptor d = hasRace ? new TypeDescriptor(event, UUID.fromString(items[6]), type) : new TypeDescriptor(event, type);
            if ((DataTypes.isSequenceTimeType(type) || DataTypes.isLatestType(type)) && !records.containsKey(d))
            {
                List<byte[]> list = new ArrayList<>();
                records.put(d, list);
                player.subscribe(d, list::add);
            }
        }
        // Returns once playback has reached the end of the dump.
        service.run();

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1])))
        {
            for (Map.Entry<TypeDescriptor, List<byte[]>> e : records.entrySet())
            {
                TypeDescriptor d = e.getKey();
                Block block;
                if (DataTypes.isSequenceTimeType(d.getType()))
                {
                    List<DataSequenceTimeBytes> data = new ArrayList<>();
                    long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
                    for (byte[] b : e.getValue())
                    {
                        DataSequenceTimeBytes item = new DataSequenceTimeBytes(ByteBuffer.wrap(b), b.length);
                        first = Math.min(first, item.getSequence());
                        last = Math.max(last, item.getSequence());
                        data.add(item);
                    }
                    block = new SequenceDataBlock(d, first, last, data);
                }
                else
                {
                    List<DataLatestBytes> data = new ArrayList<>();
                    for (byte[] b : e.getValue())
                        data.add(new DataLatestBytes(ByteBuffer.wrap(b), b.length));
                    block = new LatestDataBlock(d, data);
                }
                out.writeInt(block.id());
                out.writeInt(block.size());
                block.toStream(out);
                System.out.println(d + ": " + e.getValue().size() + " records");
            }
        }
    }
}
