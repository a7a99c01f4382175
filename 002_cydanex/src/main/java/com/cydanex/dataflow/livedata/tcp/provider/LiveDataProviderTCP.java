/*
 * Keeps a client TCP connection to a live data server and routes the records it receives to
 * per-descriptor listeners. Public methods do not change state themselves: they post callbacks
 * onto the IOService, so all fields are touched from its callbacks. A connection moves through
 * State in order: connect, write a SignIn, wait for the server's SignIn, then replay
 * subscriptions. Any failure goes through connection_error, which tears down the reader and writer
 * and may schedule a reconnect. pendingRequests counts unanswered requests, so that the connection
 * closes once the last one is answered and no subscriptions remain. The provider can also estimate
 * server time from one round trip.
 */
package com.cydanex.dataflow.livedata.tcp.provider;

import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.provider.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.Defaults;
import com.cydanex.protocol.UTCTime;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LiveDataProviderTCP implements ILiveDataProvider
{
    /**
     * Listed in connection order. connection_error resets to NotConnected, or to Connecting while
     * a reconnect is scheduled.
     */
    public enum State {
        NotConnected,
        Connecting,
        SendingSignIn,
        WaitingSignIn,
        Connected
    }
    
    private static final Logger logger = Logger.getLogger(LiveDataProviderTCP.class);

    /**
     * These are constant expressions, because RecordFactoryProvider uses the response and status
     * IDs as switch case labels.
     */
    public static final int idLiveDataRequest = 554696704;
    public static final int idLiveDataRequestResponse = 555745280;
    public static final int idConnectionStatus = 556793856;

    private final static Duration myReconnect = Defaults.DefaultReconnect;
    private final static int readerPriority = 1000;

    private static final Duration myKeepAlive = Defaults.DefaultKeepAlive;
    private static final Duration myTimeout = Defaults.DefaultTimeout;
    
    /**
     * Its emptiness decides whether a lost connection is re-established and whether an idle
     * connection is closed.
     */
    private final Subscriptions subs = new Subscriptions();
    /**
     * Filled only by HandleAlias records and never cleared here, so entries survive reconnects and
     * a later alias for the same handle overwrites the earlier one.
     */
    private final Map<Integer, TypeDescriptor> handle_to_descriptor = new HashMap<>();
    private final List<IConnectionListener> connection_listeners = new LinkedList<>();
    private final IRecordFactory factory = new RecordFactoryProvider();

    private final IOService service;
    private final SocketAddress address;
    private final boolean reconnect;
    private final String signinGroup;
    private final String identifier;
    /**
     * A non-null reader marks a live connection. connection_error returns early when it is null.
     */
    private RecordReaderKeepAlive reader = null;
    /**
     * Created only when the server's SignIn arrives, so it stays null until the Connected state.
     */
    private WriterKeepAlive writer = null;
    private State state = State.NotConnected;

    private ITimeOfServer time_callback = null;
    /**
     * Start of the round trip used to estimate server time, set in queryTimeOfServer.
     */
    private long send_time;
    /**
     * Incremented per request sent and decremented per response or time reply. When it reaches
     * zero with no subscriptions, the connection closes.
     */
    private int pendingRequests;
    
    /**
     * Listeners are told only when this value actually changes.
     */
    private boolean connectedToDataSource = false;

    public LiveDataProviderTCP(IOService ioservice, SocketAddress address, boolean reconnect,
            String signinGroup, String identifier) {
        this.service = ioservice;
        this.address = address;
        this.reconnect = reconnect;
        this.signinGroup = signinGroup;
        this.identifier = identifier;
    }

    /**
     * Call from within the IO service thread
     */
    private void connect() {
        // Set before connecting so that subscribe and getTimeOfServer, which call connect only in
        // NotConnected, do not start a second connection.
        state = State.Connecting;
        logger.info("Connecting to " + this.address);
        new Connector(service).start();
    }

    /**
     * Connects to the server
     */
    private class Connector implements IHandleConnect, IHandleTimeout {

        private final TCPSocket socket;

        private Connector(IOService service) {
            this.socket = new TCPSocket(service);
        }

        /**
         * Start connecting to the server provided
         */
        void start() {
            // The outcome arrives in handle_connect on the IO service thread.
            socket.connect(address, this);
        }

        @Override
        public void handle_connect(IOError error) {
            if (error.isOK()) {
                // From here on, every incoming record goes to handleReadRecordKeepAlive and
                // keep-alive failures go to handleKeepAliveError.
                reader = new RecordReaderKeepAlive(socket, factory, handleReadRecordKeepAlive, handleKeepAliveError,
                            myTimeout.inMillis(), readerPriority);

                // Offers our keep-alive interval. The interval we end up using for writing comes
                // from the server's reply.
                SignIn sign_in = new SignIn(signinGroup, identifier, 0, myKeepAlive);                        
                state = State.SendingSignIn;
                // handleWrite moves the state to WaitingSignIn once this write completes.
                socket.write(RecordWriter.allocate_and_encode(sign_in), handleWrite);
            } else {
                // Each failed attempt is reported to every listener. The retry reuses this
                // Connector after myReconnect, regardless of the reconnect flag, and the state
                // stays Connecting.
                for (IConnectionListener listener : connection_listeners)
                    listener.connectError(error.toString());
                // Try again soon
                Asio.waitFromNowOnce(socket.getIOService(), myReconnect, this);
            }
        }

        @Override
        public void handle_timeout(IOError error) {
            // A cancelled or failed timer ends the retry loop.
            if (error.isOK()) {
                start();
            }
        }
    }

    /**
     * Only transitions notify, so repeated ConnectionStatus records or data arrivals with the same
     * value are silent.
     */
    private void setConnectedStatus(boolean connectedToDataSource) {
        if (this.connectedToDataSource != connectedToDataSource) {
            this.connectedToDataSource = connectedToDataSource;
            if (connectedToDataSource)
                for (IConnectionListener listener : this.connection_listeners)
                    listener.connected();
            else
                for (IConnectionListener listener : this.connection_listeners)
                    listener.disconnected();
        }
    }
        
    /**
     * Upon errors, shut down fully and call back any listeners that the
     * connection was lost.
     */
    private void connection_error(int severity, Object reason) {
        // Makes repeated calls harmless, for example a write error followed by a read timeout on
        // the same connection.
        if (reader == null)
            return; // already shut down

        state = State.NotConnected;

        logger.info("Disconnected | " + reason);
        
        // Listeners hear of the loss before the reader and writer are cancelled.
        setConnectedStatus(false);

        reader.cancel();
        
        if (writer != null)
            writer.cancel();

        reader = null;
        writer = null;

        // A reconnect is scheduled only if one was requested and something still needs the
        // connection. The delay is severity seconds with a minimum of one: severity 0 waits 1s, 5
        // waits 5s and 20 waits 20s.
        if (reconnect && (!subs.isEmpty() || time_callback != null)) {
            // Keeps subscribe and getTimeOfServer from calling connect while the timer is pending.
            state = State.Connecting;
            Asio.waitFromNowOnce(service, new Duration(Math.max(1, severity), Duration.Unit.SECONDS),
                handleTimeout);
        } else {
            // time_callback is not cleared here, so a later connect still serves it, unless
            // getTimeOfServer replaces it first.
            subs.clear();
        }
    }

    private void gotAlias(HandleAlias record) {
        int handle = record.getHandle();
        TypeDescriptor descriptor = record.getTypeDescriptor();
        handle_to_descriptor.put(handle, descriptor);
        logger.debug("Handle " + handle + " = " + descriptor);
    }

    private void gotLiveDataRequestResponse(LiveDataRequestResponse response) {
        LiveDataRequest request = response.getRequest();
        String st = "Request response: " + request.getDescriptor() +
                " " + (request.subscribe() ? "on" : "off") +
                " " + (response.isOK() ? "Ok" : (response.isDenied() ? "Denied" : "Error"));
        if (response.getMessage() != null)
            st += " (" + response.getMessage() + ")";
        logger.debug(st);
        // Each response settles one request counted by sendRequest, and may close the connection.
        finishRequest();
    }

    /**
     * Data with no listener is dropped. The first data delivered also marks the connection as
     * connected to its data source.
     */
    private void gotData(TypeDescriptor descriptor, byte[] data) {
        ILiveDataListener listener = this.subs.getListener(descriptor);
        if (listener != null) {
            setConnectedStatus(true);
            listener.liveData(data);
        } else {
            logger.debug("Not subscribing to: " + descriptor);
        }
    }

    private void gotHandleWithData(int handle, byte[] bytes) {
        TypeDescriptor descriptor = handle_to_descriptor.get(handle);
        if (descriptor != null)
            gotData(descriptor, bytes);
        else
            logger.warn("Received data (" + descriptor + ") for unknown handle " + handle);
    }

    /**
     * Needs a non-null writer, so callers only call this in the Connected state.
     */
    private void sendRequest(IRecord record) {
        ++pendingRequests;
        writer.write(RecordWriter.allocate_and_encode(record), handleWriteKeepAlive);
    }

    private void finishRequest() {
        // Example: with one subscription, unsubscribe sends an off request while the on request is
        // still pending, giving 2. The first response leaves 1, and the second leaves 0 with subs
        // empty, which closes the connection.
        --pendingRequests;
        if (pendingRequests == 0 && subs.isEmpty()) // subscription was cancelled
            connection_error(0, "No subscriptions - closing connection");
    }

    private void sendSubscriptionRequest(TypeDescriptor descriptor, boolean subscribeOn) {
        LiveDataRequest request = new LiveDataRequest(
            descriptor,
            subscribeOn);

        logger.debug("Sending: " + request);

        sendRequest(request);
    }

    /**
     * Runs after every sign-in, including reconnects, so each new connection receives every
     * current subscription.
     */
    private void send_subscription_requests() {
        for (TypeDescriptor descriptor: this.subs.getSubscriptions()) {
            sendSubscriptionRequest(descriptor, true);
        }
    }

    private final IHandleReadRecordKeepAlive handleReadRecordKeepAlive = new IHandleReadRecordKeepAlive() {
        @Override
        public void handle_read_record_keep_alive(IRecord record)
        {
            // Records are dispatched by type only after sign-in. Before that, only SignIn or
            // Shutdown is accepted.
            if (state == State.Connected) {
                if (record == null) {
                    logger.warn("Ignoring null record");
                } else if (record instanceof HandleAlias) {
                    gotAlias((HandleAlias) record);
                } else if (record instanceof LiveDataRequestResponse) {
                    gotLiveDataRequestResponse((LiveDataRequestResponse) record);
                } else if (record instanceof HandleWithData) {
                    HandleWithData hwd = (HandleWithData) record;
                    gotHandleWithData(hwd.getHandle(), hwd.getBytes());
                } else if (record instanceof EventWithData) {
                    EventWithData ewd = (EventWithData) record;
                    // Event and race records carry their descriptor fields directly, so they need
                    // no alias lookup.
                    TypeDescriptor descriptor = new TypeDescriptor(ewd.getEvent(), ewd.getType());
                    gotData(descriptor, ewd.getBytes());
                } else if (record instanceof EventRaceWithData) {
                    EventRaceWithData erwd = (EventRaceWithData) record;
                    TypeDescriptor descriptor = new TypeDescriptor(erwd.getEventRace(), erwd.getType());
                    gotData(descriptor, erwd.getBytes());
                } else if (record instanceof Shutdown) {
                    Shutdown shutdown = (Shutdown) record;
                    // The server's severity becomes the reconnect delay in seconds.
                    connection_error(shutdown.getSeverity(), "Connection shut down | " + shutdown);
                } else if (record instanceof UTCTime) {
                    gotTimeOfServer((UTCTime) record);
                } else if (record instanceof ConnectionStatus) {
                    setConnectedStatus(((ConnectionStatus)record).getConnectedToDataSource());
                } else {
                    logger.warn("Ignoring record " + record.getHeader());
                }
            } else if (state == State.WaitingSignIn) {
                if (record != null && record instanceof SignIn) {
                    SignIn sign_in = (SignIn) record;
                    // The writer's keep-alive interval is taken from the server's SignIn reply.
                    writer = new WriterKeepAlive(reader.getSocket(), handleKeepAliveError, sign_in.get_keep_alive().inMillis());
                    logger.info("Connected to " + sign_in.get_identifier() + " (client " + sign_in.custom() +")");
                    state = State.Connected;
                    // Requests from an earlier connection can no longer be answered on this
                    // reader, so the count starts again from zero.
                    pendingRequests = 0; // keep track of the live data requests' responses
                    send_subscription_requests();
                    if(time_callback != null) {
                        queryTimeOfServer();
                    }
                    // Everything was unsubscribed before sign-in completed, so no answer will
                    // come to close the connection.
                    if (pendingRequests == 0 && subs.isEmpty())
                        connection_error(0, "No subscriptions - closing connection");
                } else if (record != null && record instanceof Shutdown) {
                    Shutdown shutdown = (Shutdown) record;
                    connection_error(shutdown.getSeverity(), "Connection refused | " + shutdown);
                } else {
                    // Any other record, including null, ends the attempt, with a 20-second wait
                    // before any reconnect.
                    connection_error(20, "Expecting sign-in record");
                }
            } else {
                // Reached for records delivered while NotConnected, Connecting or SendingSignIn.
                connection_error(20, "Reading in wrong state");
            }
        }
    };

    private final IHandleKeepAliveError handleKeepAliveError = new IHandleKeepAliveError() {
            @Override
            public void handle_keep_alive_error(IOError error, KeepAliveError type) {
                // A read timeout retries after 5s. Every other keep-alive error retries after 1s.
                if (type == KeepAliveError.ReadTimeout) {
                    connection_error(5, "Timeout");
                } else {
                    /*
                     * It does not really matter which kind of keep alive error happened, but
                     * we will reset the connection
                     */
                    connection_error(1, error);
                }
            }
    };
    
    private final IHandleWrite handleWrite = new IHandleWrite() {
            @Override
            public void handle_write(IOError error) {
                if (error.isOK()) {
                    // A read error may have ended the connection before the write completed.
                    if (state == State.SendingSignIn)
                        state = State.WaitingSignIn;
                } else {
                    connection_error(1, error);
                }
            }
    };

    private final IHandleTimeout handleTimeout = new IHandleTimeout() {
            @Override
            public void handle_timeout(IOError error) {
                // Otherwise, need is checked again after the delay. If nothing needs a connection
                // any more, the state settles to NotConnected, so a later subscribe or
                // getTimeOfServer connects afresh.
                if (error.isCancelled()) // Request timeout cancelled
                    return;
                if (subs.isEmpty() && time_callback == null) {
                    state = State.NotConnected;
                } else {
                    connect();
                }
            }

    };

    private final IHandleWriteKeepAlive handleWriteKeepAlive = new IHandleWriteKeepAlive() {
            @Override
            public void handle_write_keep_alive(IOError error) {
                if (!error.isOK()) {
                    connection_error(1, error);
                }
            }
    };

    /**
     * The query counts as a pending request, so after its reply finishRequest can close a
     * connection that was opened only for the time.
     */
    private void queryTimeOfServer() {
        sendRequest(new UTCTime(0));
        send_time = System.currentTimeMillis();
    }
    
    private void gotTimeOfServer(UTCTime time) {
        if (time_callback != null) {
            // Example: a request sent at 1000 ms and answered at 1041 ms gives a duration of 41.
            // The callback gets the server time plus 20 and an uncertainty of 21, and the two
            // parts add up to the round trip.
            long duration = System.currentTimeMillis() - send_time;
            time_callback.gotTimeOfServer(time.getTime() + duration/2, duration - duration/2);
            // Cleared so that the next getTimeOfServer sends a new query.
            time_callback = null;
            finishRequest();
        } else
            logger.warn("Got unexpected UTCTime record");
    }

    @Override
    public String getIdentifier() {
        return "tcp " + address;
    }

    @Override
    public void getTimeOfServer(final ITimeOfServer callback) {
        // Checked on the caller's thread, before anything is posted.
        if(callback == null)
            throw new NullPointerException();
            
        service.add_custom_callback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback() {
                // Only one query is outstanding at a time. A second callback arriving meanwhile is
                // dropped and never called; one left by a connection that ended without a
                // reconnect is replaced.
                if(time_callback != null && state != State.NotConnected)
                    return;

                time_callback = callback;
                // In Connecting, SendingSignIn or WaitingSignIn, the query is sent after sign-in
                // completes.
                if (state == State.Connected) {
                    queryTimeOfServer();
                } else if (state == State.NotConnected) {
                    connect();
                }
            }
        });
    }

    @Override
    public void addConnectionListener(final IConnectionListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback() {
                // Changed only on the IO service thread, so it does not change while notification
                // loops iterate over it.
                connection_listeners.add(listener);
            }
        });
    }

    @Override
    public void removeConnectionListener(final IConnectionListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback() {
                connection_listeners.remove(listener);
            }
        });
    }

    @Override
    public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback() {
                try {
                    // If the descriptor already has a listener, AlreadySet is logged and nothing
                    // is sent. While connecting, a new subscription is sent later by
                    // send_subscription_requests.
                    subs.setListener(descriptor, listener);
                    if (state == State.Connected) {
                        sendSubscriptionRequest(descriptor, true);
                    } else if (state == State.NotConnected) {
                        connect();
                    }
                } catch (Subscriptions.AlreadySet ex) {
                    logger.warn(null, ex);
                }
            }
        });
    }

    @Override
    public void unsubscribe(final TypeDescriptor descriptor) {
        service.add_custom_callback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback() {
                try {
                    // When not connected, only the local entry is removed. A descriptor with no
                    // listener raises NotSet.
                    subs.clearListener(descriptor);
                    // The response to this off request goes through finishRequest and closes the
                    // connection if this was the last subscription.
                    if (state == State.Connected)
                        sendSubscriptionRequest(descriptor, false);
                } catch (Subscriptions.NotSet ex) {
                    logger.warn(null, ex);
                }
            }
        });
    }

    /**
     * Reads the state directly, without posting to the IO service thread.
     */
    public State getState() {
        return state;
    }
    
}
