/*
 * Turns command-line options into a DataServer, then wires a DataCache over an optional live
 * source and zero or more stored sources to a live TCP server and a stored TCP bridge on one
 * IOService. The order is parse(), then start(), then run() on the service: start only creates and
 * connects the objects, and all their IO happens inside run() on the main thread. Bad options
 * print the usage and exit with status 2.
 */
package com.cydanex.dataflow;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.cache.CacheAllFeatures;
import com.cydanex.dataflow.cache.DataCache;
import com.cydanex.dataflow.livedata.LiveDataBridge;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.dataflow.livedata.tcp.server.GroupPermissionsProvider;
import com.cydanex.dataflow.livedata.tcp.server.LiveDataServerTCP;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.StoredDataProviderNested;
import com.cydanex.dataflow.storeddata.tcp.StoredDataProviderTCP;
import com.cydanex.dataflow.storeddata.tcp.StoredDataTcpBridge;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;
import com.cydanex.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Starts the data server: a DataCache over an optional live source and optional stored sources,
 * served live over LiveDataServerTCP and stored over StoredDataTcpBridge, all on one IOService
 * run on the main thread.
 */
public class DataServer
{
    static final String usage = "usage: DataServer [-live tcp:HOST:PORT|FILE] [-group NAME] [-stored URL|tcp:HOST:PORT]..."
        + " [-cache DIR] [-liveport N] [-storedport N] [-allow GROUP]...";

    /**
     * Null means no live source.
     */
    private String live = null;
    private String group = "cache";
    private final List<String> stored = new ArrayList<String>();
    /**
     * Null makes start() create a temporary directory.
     */
    private File cache = null;
    private int livePort = 4400;
    private int storedPort = 4401;
    private final Set<String> allowedGroups = new HashSet<String>();

    /**
     * An unknown option or a missing or malformed value throws IllegalArgumentException.
     */
    static DataServer parse(String[] args)
    {
        DataServer server = new DataServer();
        // Options come in pairs, so the index steps by two: {"-liveport","5000","-allow","ops"}
        // reads args[0..1], then args[2..3].
        for (int i = 0; i < args.length; i += 2)
        {
            // An option as the last argument has no value: {"-live"} throws here instead of
            // reading past the array.
            if (i + 1 == args.length)
                throw new IllegalArgumentException("Missing value for " + args[i]);
            String value = args[i + 1];
            switch (args[i])
            {
            case "-live": server.live = value; break;
            case "-group": server.group = value; break;
            // Repeated -stored and -allow options accumulate; for the other options the last value
            // wins.
            case "-stored": server.stored.add(value); break;
            case "-cache": server.cache = new File(value); break;
            // A non-numeric port throws NumberFormatException, an IllegalArgumentException, so
            // main prints the usage for it too.
            case "-liveport": server.livePort = Integer.parseInt(value); break;
            case "-storedport": server.storedPort = Integer.parseInt(value); break;
            case "-allow": server.allowedGroups.add(value); break;
            default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        return server;
    }

    /**
     * "tcp:HOST:PORT" gives the address, anything else null.
     */
    private static InetSocketAddress tcpAddress(String source)
    {
        if (!source.startsWith("tcp:"))
            return null;
        // The last colon splits host from port: "tcp:localhost:4400" gives host "localhost" and
        // port 4400.
        int colon = source.lastIndexOf(':');
        return new InetSocketAddress(source.substring(4, colon), Integer.parseInt(source.substring(colon + 1)));
    }

    /**
     * Creates the sources, the cache and both servers on the service; they run once it runs.
     */
    void start(IOService service) throws IOException
    {
        ILiveDataProvider liveProvider = null;
        if (live != null)
        {
            InetSocketAddress address = tcpAddress(live);
            // A tcp: source becomes a TCP provider with this server's group and global UUID;
            // anything else is read as a file path.
            liveProvider = address != null
                ? new LiveDataProviderTCP(service, address, true, group, SystemUtils.globalUUID.toString())
                : new LiveDataProviderAscii(service, new File(live));
        }

        List<IStoredDataProvider> providers = new ArrayList<IStoredDataProvider>();
        for (String source : stored)
        {
            InetSocketAddress address = tcpAddress(source);
            // A non-tcp source is parsed as a URL, and a malformed one throws
            // MalformedURLException out of start().
            providers.add(address != null ? new StoredDataProviderTCP(service, address) : new StoredDataProviderUrl(new URL(source)));
        }
        // No stored source gives null, one is used directly, and several are nested in the order
        // given.
        IStoredDataProvider storedProvider =
            providers.isEmpty() ? null
            : providers.size() == 1 ? providers.get(0)
            : new StoredDataProviderNested(providers.toArray(new IStoredDataProvider[0]));

        File cacheDir = cache != null ? cache : Files.createTempDirectory("cache").toFile();
        DataCache dataCache = new DataCache(service, liveProvider, storedProvider, new CacheAllFeatures(), cacheDir, 1000, 4096);

        LiveDataServerTCP liveServer = new LiveDataServerTCP(service, new GroupPermissionsProvider(allowedGroups), livePort,
            SystemUtils.globalUUID.toString(), 100, 1000);
        // The bridge connects the cache to the live server, so live clients are served from the
        // cache.
        new LiveDataBridge(dataCache, liveServer).start();

        new StoredDataTcpBridge(service, storedPort, 10, 100, dataCache, Executors.newCachedThreadPool()).start_accept();
    }

    public static void main(String[] args) throws IOException
    {
        DataServer server;
        try
        {
            server = parse(args);
        }
        catch (IllegalArgumentException ex)
        {
            System.err.println(usage);
            System.exit(2);
            // System.exit is not known to the compiler to end the method, so this return keeps
            // server definitely assigned below.
            return;
        }
        IOService service = new IOService();
        server.start(service);
        // Blocks running every handler until the service has no pending operation, timer or
        // callback left.
        service.run();
    }
}
