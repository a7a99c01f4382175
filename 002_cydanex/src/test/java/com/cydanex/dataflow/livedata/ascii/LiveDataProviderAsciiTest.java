/*
 * Replays a text dump through LiveDataProviderAscii on an IOService and checks what connection
 * listeners and subscribers receive. Each dump line holds a leading number and then either a
 * connected or disconnected marker, or a hex type, a date and the record's fields. The provider
 * decodes record lines into data bytes and routes them by type descriptor, with or without race.
 * The first test fixes the full output order, ending with a LIVE STOP message once playback is
 * over. The second shows that playback goes on when a listener leaves and a new one subscribes
 * from inside a callback.
 */
package com.cydanex.dataflow.livedata.ascii;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.TimeUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class LiveDataProviderAsciiTest
{
    /**
     * The same values appear as lowercase hex in the dump's type column, so lines with 2044521e
     * decode as sequence records and lines with 1000000a as latest records.
     */
    private static final int seqType = 0x2044521e, latestType = 0x1000000a;

    @Test
    void playsDumpDecodedToSubscribersAndEndsWithLiveStop(@TempDir Path dir) throws Exception
    {
        UUID event = UUID.randomUUID(), race = UUID.randomUUID(), id = UUID.randomUUID();
        String date = "22-01-2014 16:02:14.489";
        // Parsed from the same date string the dump carries, so the expected records hold exactly
        // the timestamp the provider decodes.
        long time = TimeUtils.parseDate(date).getTime();
        // Spaces on both sides separate the date from the type before it and from the fields after
        // it.
        String at = " " + date + " ";
        Path dump = dir.resolve("dump.txt");
        Files.write(dump, List.of(
            "1000 disconnected",
            "1100 2044521e" + at + "1 " + event + " 01",
            "1200 connected",
            "1300 2044521e" + at + "2 " + event + " 0a0b",
            "",
            "1400 2044521e" + at + "3",
            "1500 2044521e" + at + "4 " + event + " " + race + " ff",
            "1600 1000000a" + at + id + " " + event + " 07",
            "1700 1000000a" + at + id + " " + event + " " + race,
            "1800 disconnected"));

        IOService service = new IOService();
        LiveDataProviderAscii provider = new LiveDataProviderAscii(service, dump.toFile());
        List<String> heard = new ArrayList<>();
        provider.addConnectionListener(new IConnectionListener()
        {
            public void connected() { heard.add("connected"); }
            public void disconnected() { heard.add("disconnected"); }
            public void connectError(String message) { heard.add(message); }
        });
        // One listener for each combination of race-less or race descriptor and sequence or latest
        // type. Each listener writes its descriptor next to the hex bytes, so the output shows
        // which descriptor received which line.
        for (TypeDescriptor d : List.of(new TypeDescriptor(event, seqType), new TypeDescriptor(event, race, seqType),
                                        new TypeDescriptor(event, latestType), new TypeDescriptor(event, race, latestType)))
            provider.subscribe(d, bytes -> heard.add(d + " " + HexFormat.of().formatHex(bytes)));
        // Type 0x32 receives the closing message; it records "stop" only if the text holds LIVE
        // STOP.
        provider.subscribe(new TypeDescriptor(event, 0x32), bytes -> heard.add(new String(bytes).contains("LIVE STOP") ? "stop" : "?"));
        // run returns once playback leaves nothing pending; the timeout fails the test if the dump
        // never finishes.
        assertTimeoutPreemptively(Duration.ofSeconds(5), service::run);

        // The sequence 1 line comes before the dump's connected line, the blank line is skipped,
        // and sequence 3 has no event, so none of these reach a subscriber. The final latest line
        // has no payload and decodes to null bytes. The first disconnected line produces no
        // callback.
        assertEquals(List.of("connected",
            line(new TypeDescriptor(event, seqType), new DataSequenceTimeBytes(2, time, new byte[] {10, 11})),
            line(new TypeDescriptor(event, race, seqType), new DataSequenceTimeBytes(4, time, new byte[] {-1})),
            line(new TypeDescriptor(event, latestType), new DataLatestBytes(id, time, new byte[] {7})),
            line(new TypeDescriptor(event, race, latestType), new DataLatestBytes(id, time, null)),
            "disconnected", "stop"), heard);
    }

    @Test
    void subscribingAfterEveryoneLeftResumesPlayback(@TempDir Path dir) throws Exception
    {
        UUID event = UUID.randomUUID();
        TypeDescriptor d = new TypeDescriptor(event, seqType);
        Path dump = dir.resolve("dump.txt");
        Files.write(dump, List.of("1000 connected", "1000 2044521e 22-01-2014 16:02:14.489 1 " + event,
            "1000 2044521e 22-01-2014 16:02:14.489 2 " + event, "1000 2044521e 22-01-2014 16:02:14.489 3 " + event));

        IOService service = new IOService();
        LiveDataProviderAscii provider = new LiveDataProviderAscii(service, dump.toFile());
        List<String> heard = new ArrayList<>();
        // On its first record the listener unsubscribes and subscribes a replacement for the same
        // descriptor, leaving a moment with no subscriber at all. The expected list shows that
        // records 2 and 3 still reach the replacement.
        provider.subscribe(d, bytes -> {
            heard.add("first");
            provider.unsubscribe(d);
            provider.subscribe(d, again -> heard.add("again"));
        });
        assertTimeoutPreemptively(Duration.ofSeconds(5), service::run);
        assertEquals(List.of("first", "again", "again"), heard);
    }

    /**
     * Builds the same "descriptor hex" form the subscribers record, with the bytes taken from
     * DataHelper.dataToBytes, so expected records compare as strings.
     */
    private static String line(TypeDescriptor d, IData data)
    {
        return d + " " + HexFormat.of().formatHex(DataHelper.dataToBytes(data));
    }
}
