package com.cydanex.dataflow.livedata.ascii;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataOnlineMessage;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.provider.Subscriptions;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** An ILiveDataProvider that reads an ascii dump of data.

    It reads one line at a time to avoid needing to much memory.
    It therefor also uses the asio io_services timer, so we don't read in
    all the data at once.

    First line should be: "1234 connected"  or
                          "1234 disconnected"

    Connected is when the connection started and data was available
    disconnected is when the connection ended and data source stopped serving data.

    After that follows regular data lines:
    1234 2044521e 22-01-2014 16:02:14.489 0 14447801-161b-4993-8d51-32068e9a5a63 9db8b0c5-4968-4a7e-a8b5-cabbeb658d84 666976cbfb26bdfbdd
*/
public class LiveDataProviderAscii implements ILiveDataProvider
{
    private final static Logger logger = Logger.getLogger(LiveDataProviderAscii.class);

    // How much faster than in real time we play the data.
    private final static long speedup = 100;

    /**
     * Opening the file throws FileNotFoundException here. The first read is queued on the io
     * service, so playback starts only once the service runs.
     */
    public LiveDataProviderAscii(IOService service, File dumpfile)
            throws FileNotFoundException
    {
        this.service = service;
        this.reader = new BufferedReader(new FileReader(dumpfile));
        service.add_custom_callback(customCallback);
    }

    @Override
    public String getIdentifier()
    {
        return "Ascii";
    }

    @Override
    public void getTimeOfServer(ITimeOfServer callback)
    {
        callback.gotTimeOfServer(TimeUtils.getUTCTime(), 0);
    }

    @Override
    public void addConnectionListener(final IConnectionListener listener)
    {
        // Every public method posts its work to the io service. That way the listener list, subs,
        // online and timer are only touched on the asio thread, without locking.
        service.add_custom_callback(new IHandleCustomCallback()
            {
                @Override
                public void handle_custom_callback()
                {
                    // A listener added after the "connected" line was played gets connected() at
                    // once, so it never misses the current state.
                    connectionListeners.add(listener);
                    // If we are already online then send connected message...
                    if (online)
                        listener.connected();
                }
            }
        );
    }

    @Override
    public void removeConnectionListener(final IConnectionListener listener)
    {
        service.add_custom_callback(new IHandleCustomCallback()
            {
                @Override
                public void handle_custom_callback()
                {
                    connectionListeners.remove(listener);
                }
            }
        );
    }

    @Override
    public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener)
    {
        service.add_custom_callback(new IHandleCustomCallback()
            {
                @Override
                public void handle_custom_callback()
                {
                    try
                    {
                        // A second subscribe for a descriptor already set raises AlreadySet, which
                        // is only logged.
                        subs.setListener(descriptor, listener);
                        // Reading stopped when the last listener left; it goes on from the next
                        // line.
                        if (paused)
                        {
                            paused = false;
                            read_and_process_line();
                        }
                    }
                    catch (Subscriptions.AlreadySet ex)
                    {
                        logger.warn(null, ex);
                    }
                }
            }
        );
    }

    @Override
    public void unsubscribe(final TypeDescriptor descriptor)
    {
        service.add_custom_callback(new IHandleCustomCallback()
            {
                @Override
                public void handle_custom_callback()
                {
                    try
                    {
                        subs.clearListener(descriptor);
                        // The next subscribe resumes reading.
                        if (subs.isEmpty() && timer != null)
                        {
                            timer.cancel();  // Don't read and parse more lines if no one listens...
                            paused = true;
                        }
                    }
                    catch (Subscriptions.NotSet ex)
                    {
                        logger.warn(null, ex);
                    }
                }
            }
        );
    }

// Private

    private final IOService service;
    private final BufferedReader reader;
    private final Subscriptions subs = new Subscriptions();
    private final List<IConnectionListener> connectionListeners =
            new LinkedList<IConnectionListener>();
    private final Set<UUID> events = new HashSet<UUID>();

    private Timer timer;
    private boolean paused = false;
    private long currentTime;
    /**
     * currentTime of -1 means no line time has been seen yet, so the first delta is 0.
     */
    private boolean online;
    {
        currentTime = -1;
        online = false;
    }

    private final IHandleCustomCallback customCallback =
        new IHandleCustomCallback()
        {
            @Override
            public void handle_custom_callback()
            {
                read_and_process_line();
            }
        };

    private final IHandleTimeout handleTimeout =
        new IHandleTimeout()
        {
            @Override
            public void handle_timeout(IOError error)
            {
                // Only a timer that expired normally reads on; a cancelled or failed wait ends
                // playback.
                if (error.isOK())
                    read_and_process_line();
            }
        };

    // Called from timer so runs in asio thread. No need to dispatch!
    private void read_and_process_line()
    {
        String line = readline();
        if (line != null)
        {
            long delta = process_line(line);
            // Integer division: a gap of 5000 between line times waits 50 ms, and gaps under 100
            // wait 0 ms.
            delta = delta / speedup;  // Speedup time...
            // Exactly one line is read per timer expiry. timer keeps the latest wait so
            // unsubscribe can cancel it.
            timer = Asio.waitFromNowOnce(service,
                                         new Duration(delta, Duration.Unit.MILLISECONDS),
                                         handleTimeout);
        }
        else
        {
            // End of file! Send end of messages for all subscribtions.
            timer = null;  // Nothing is left to pause or resume.

            int type = 0x32; // Online message type
            // At end of file no new timer is scheduled, so this LIVE STOP goes out once, only to
            // event-only descriptors of events seen on data lines.
            byte[] data = DataHelper.dataToBytes(new DataOnlineMessage(
                    TimeUtils.getUTCTime(),
                    0,
                    0,
                    "LIVE STOP",
                    null));

            for (UUID event: events)
            {
                ILiveDataListener listener = subs.getListener(new TypeDescriptor(event, type));
                if (listener != null)
                    listener.liveData(data);
            }
        }
    }

    // Process line and return time from last line.
    private long process_line(String line)
    {
        // Blank lines return 0 without touching currentTime, so the next line is read without
        // waiting.
        line = line.trim();
        if (line.isEmpty())
            return 0;
        String[] items = line.split(" ");

        // line looks like this:
        // 1234 type 22-01-2014 16:02:14.489 1234 event race bytes
        // where items is
        // 1234 type date time item event race bytes
        // and race is optional

        long delta = 0;

        if (items.length >= 1)
        {
            // A non-numeric first item throws NumberFormatException out of the io service
            // callback. Example: previous 1000, current 1250 gives delta 250.
            long time = Long.parseLong(items[0]);
            delta = currentTime <= 0 ? 0 : time - currentTime;
            currentTime = time;
        }

        // A repeated "connected" while online, or "disconnected" while offline, falls through and
        // is logged as ignored.
        if ((items.length == 2) && "connected".equalsIgnoreCase(items[1]) && !online)
        {
            online = true;
            for (IConnectionListener listener: connectionListeners)
                listener.connected();
            return delta;
        }

        if ((items.length == 2) && "disconnected".equalsIgnoreCase(items[1]) && online)
        {
            online = false;
            for (IConnectionListener listener: connectionListeners)
                listener.disconnected();
            return delta;
        }

        // ignore lines until we are online
        if (online && items.length>=6 && items.length<=8)
        {
            // The type is hex, e.g. "2044521e".
            int type = Integer.parseInt(items[1], 16);
            long sampletime = TimeUtils.parseDate(items[2]+" "+items[3]).getTime();
            UUID event = UUID.fromString(items[5]);
            // The seventh item is taken as the race only if it looks like a UUID: 36 characters
            // with '-' at index 8. Otherwise it is the payload.
            UUID race = items.length >= 7 && items[6].length()==36 && items[6].charAt(8)=='-'
                        ? UUID.fromString(items[6])
                        : null;

            // The payload is always the last item. With 6 items, or 8 items without a race, bytes
            // stays null.
            byte[] bytes =
                    (race == null && items.length==7)
                    ? hexStringToBytes(items[6])
                    : (race != null && items.length==8)
                        ? hexStringToBytes(items[7])
                        : null;

            IData data = null;

            // Item 4 is a sequence number for sequence-time types and a UUID for latest types. Any
            // other type builds no data and is logged as ignored.
            if (DataTypes.isSequenceTimeType(type))
            {
                long seq = Long.parseLong(items[4]);
                data = new DataSequenceTimeBytes(seq, sampletime, bytes);
            }
            else if (DataTypes.isLatestType(type))
            {
                UUID id = UUID.fromString(items[4]);
                data = new DataLatestBytes(id, sampletime, bytes);
            }

            // The event is recorded before the type check, so any well-formed online data line
            // makes its event receive LIVE STOP at end of file.
            events.add(event);

            // Only send data if the data is of a type we can send!
            if (data != null)
            {
                byte[] databytes = DataHelper.dataToBytes(data);
                ILiveDataListener listener =
                        (race != null)
                        ? subs.getListener(new TypeDescriptor(event, race, type))
                        : subs.getListener(new TypeDescriptor(event, type));
                if (listener != null)
                    listener.liveData(databytes);
                return delta;
            }

        }

        logger.warn("Ignored: "+line);
        // return no delta since we didn't parse data...
        return 0;
    }

    /**
     * Returns null both at end of file and after a read error. In both cases the reader is closed
     * and the caller treats it as end of file.
     */
    private String readline()
    {
        String line = null;
        try
        {
            line = reader.readLine();
            if (line == null)
                reader.close();
        }
        catch (IOException ex)
        {
            logger.error(null, ex);
            try
            {
                reader.close();
            }
            catch (IOException ex2) { }
        }
        return line;
    }

    // Converts a hex string to bytes, two hex digits per byte.
    private static byte[] hexStringToBytes(String st)
    {
        // Example: "ff01" gives {-1, 1}. An odd trailing digit is skipped.
        byte[] bytes = new byte[st.length()/2];
        for (int i=0; i+1<st.length(); i+=2)
        {
            int v = 16*Character.digit(st.charAt(i),16)
                    +  Character.digit(st.charAt(i+1),16);
            if (v >= 128)
                v -= 256;
            bytes[i/2] = (byte) v;
        }
        return bytes;
    }

}
