/*
 * Answers stored-data queries by sending them over TCP to a remote server and matching each answer
 * back to its request by reference number. Public getters queue a request through a custom
 * callback on the IOService thread; checkQueue then either sends queued requests on the open
 * connection or starts a ConnectIO attempt. ConnectIO connects, exchanges SignIn records and
 * creates a Connection. The Connection decodes answers, completes the matching request, and closes
 * itself when its request quota is used up or when it stays idle for requestTimeout. The queue,
 * the map of pending answers, the counters and the state are meant to be used only from IOService
 * callbacks.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.IHandleConnect;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.Defaults;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.SystemUtils;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>{@link IStoredDataProvider} that queries a remote server using
 * {@link StoredDataTcpBridge}.</p>
 * 
 * <p>The {@code handle_} callbacks are issued on an ASIO-managed thread</p>
 *
 */
public class StoredDataProviderTCP extends AbstractStoreDataProvider {
	private final static int idMajor = 0x20000000;
	/**
	 * Every id leaves the bits under refNumMask clear, so the reference number can be ORed into
	 * the low 20 bits and masked out again.
	 */
	static final int idGetSequenceNumberMix = 0x20100000 | idMajor;
	static final int idPutSequenceNumberMix = 0x20400000 | idMajor;
	static final int idGetSequenceNumber =    0x20800000 | idMajor;
	static final int idPutSequenceNumber =    0x20900000 | idMajor;
	static final int idGetSequenceData =      0x20200000 | idMajor;
	static final int idGetLatestData =        0x20300000 | idMajor; 
	static final int idPutSequenceData =      0x20500000 | idMajor;
	static final int idPutLatestData =        0x20600000 | idMajor;
	static final int idEndOfStream =          0x20700000 | idMajor;
	/** Bitmask for reference number in get/put-mix messages */
	static final int refNumMask = 0x000fffff;
	
	private static final String identifier = SystemUtils.globalUUID.toString();
	private static final Logger logger = Logger.getLogger(StoredDataProviderTCP.class);
	private static final Duration connectRetryDelay;
	private static final Duration keepAlive;
	private static final Duration timeout;
	private static final Duration requestTimeout;
	
	/** The number of connect attempts before queued requests are notified of error */
	private static final int connectAttemptsBeforeError = 1;
	
	/** Maximum requests per connection. Set in {@link connectSuccess} after connecting */
	private int maxRequestsPerConnection;
	
	private enum ConnectState {
		/** Not connected */	
		notConnected,
		/** A connection attempt is in progress */
		connecting,
		/** Connected and ready to handle get/put requests */
		connected,
	}
	
	/**
	 * Requests waiting to be sent, in arrival order.
	 */
	private final Queue<GetBase<?>> requestQueue = new LinkedList<GetBase<?>>();
	/**
	 * Sent requests keyed by reference number, removed when their answer arrives or failed
	 * together when the connection is cancelled.
	 */
	private final Map<Integer,GetBase<?>> awaitingAnswer = new HashMap<Integer,GetBase<?>>();
	private final IOService service;
	private final SocketAddress address;

	/** Number of requests done by this client */
	private final AtomicInteger requestCount = new AtomicInteger(); 
	
	/**
	 * Non-null only while connectState is connected.
	 */
	private Connection connection = null;
	
	/** If not null, a timer set to cancel this connection if no further requests 
	 * are sent before it expires. */
	private Timer cancelTimer = null;
	
	/** For logging only */ 
	private int connectionCount = 0;
	
	/** Requests sent on the current connection */
	private int sentRequests = 0;

	/** Counter used to assign request reference numbers */
	private int requestCounter = 0;
	
	private ConnectState connectState = ConnectState.notConnected;
	
	static {		
		logger.info("Identifier: " + identifier);
		
		connectRetryDelay = Defaults.DefaultReconnect; 
		keepAlive = Defaults.DefaultKeepAlive;
		timeout = Defaults.DefaultTimeout;
		// Idle time after the last pending answer before the connection is closed.
		requestTimeout = new Duration(50L,Duration.Unit.MILLISECONDS);
	}
	
	private class Connection implements IHandleReadRecordKeepAlive,IHandleKeepAliveError {
		private final RecordReaderKeepAlive reader;
		private final WriterKeepAlive writer;
		
		Connection(TCPSocket socket,Duration keepAlive) {
			// The reader decodes records with the static factory and reports both records and
			// keep-alive failures back to this Connection.
			reader = new RecordReaderKeepAlive(socket,factory,this,this,timeout.inMillis());
			writer = new WriterKeepAlive(socket,this,keepAlive.inMillis());
		}
		
		/** Immediately cancels any asynchronous IO in the reader and writer */
		void cancelIO() {
			reader.cancel();
			writer.cancel();
		}

		/** Writes to the writer, calling the handler afterwards */
		void write(ByteBuffer buffer,IHandleWriteKeepAlive handler) {
			writer.write(buffer, handler);
		}

		/** Handles a returned record 
		 * @note The connection is closed once {@link maxRequestsPerConnection} requests have been answered */
		public void handle_read_record_keep_alive(IRecord record) {
			if (record == null) {
				logger.warn("Received null record");
			} 
			else if (record instanceof PutBase<?>) {
				PutBase<?> put = (PutBase<?>)record;
				@SuppressWarnings({"rawtypes", "unchecked"})
				GetBase get = awaitingAnswer.remove(put.getRefNum());
				if (get != null) {
					get.set(put);
				}
				else {
					logger.error("Got answer to unknown request");
				}
				
				// The close-or-wait decision is made only when no answers are outstanding; if the
				// quota is used up, closing lets cancel reconnect for any queued leftovers,
				// otherwise an idle timer starts which sendRequests cancels when more requests go
				// out.
				if (awaitingAnswer.isEmpty()) {
					if (sentRequests == maxRequestsPerConnection) {
						cancel("Answered maximum allowed requests - closing connection",false);
					}
					else {
						cancelTimer = Asio.waitFromNowOnce(service,requestTimeout,new IHandleTimeout() {
							public void handle_timeout(IOError error) {
								// Only an OK completion, meaning the timer ran out, closes the
								// connection.
								if (error.isOK()) {
									cancel("No more requests - closing connection",false);
								}
							}
						});
					}
				}
			}
			else {
				logger.warn("Received unknown record: " + record);
			}
		}
		
		public void handle_keep_alive_error(IOError error,KeepAliveError type) {
			// A read timeout logs a fixed message, and other keep-alive errors log the IOError;
			// both are logged as warnings.
			cancel((type == KeepAliveError.ReadTimeout) ? "Keep-alive timeout" : error,true);
		}
	};
	
	/**
	 * One connection attempt: connect, write our SignIn, read the server's SignIn within a
	 * deadline, then install the Connection.
	 */
	private class ConnectIO implements IHandleConnect,IHandleWrite,IHandleReadRecord {
		private final TCPSocket socket;

		/**  Number of attempts a connection has been made, incremented when re-trying*/
		private final int attempt;
		private Timer timeoutTimer;
				
		public ConnectIO(int attempt) {
			socket = new TCPSocket(service,-5);
			this.attempt = attempt;
		}
		
		protected void start() {
			// While connecting, checkQueue has no case to run, so new requests only queue until
			// connectSuccess or connectFail.
			connectState = ConnectState.connecting;
			
			logger.info("Connecting to " + address);
			socket.connect(address,this);
		}
		
		private void connectFail(Object mes) {
			// The socket's cancelled flag ensures a failure is handled once, even if both the
			// sign-in timeout and the read report one.
			if (!socket.cancelled()) {
				socket.cancel();
				
				logger.info("Connect failed: " + mes);
				
				// Once the attempt count reaches connectAttemptsBeforeError, every queued request
				// is failed and the state returns to notConnected, so the next request starts
				// again at attempt 1; earlier attempts retry after connectRetryDelay with
				// attempt+1 and stay in the connecting state.
				if (attempt == connectAttemptsBeforeError) {
					logger.info("Notifying " + requestQueue.size() + " requests of error");
					for (GetBase<?> get : requestQueue) {
						get.setError();
					}
					requestQueue.clear();
					connectState = ConnectState.notConnected;
				}
				else {
					Asio.waitFromNowOnce(service,connectRetryDelay,new IHandleTimeout() {						
						public void handle_timeout(IOError error) {
							if (error.isOK()) {
								(new ConnectIO(attempt+1)).start();
							}
						}
					});
				}
			}
		}
		
		public void handle_connect(IOError error) {
			if (error.isOK()) {
				// Our identifier and keep-alive interval go out first; the server must answer with
				// its own SignIn.
				SignIn signIn = new SignIn("StoredDataProvider",identifier,1L,keepAlive);
				socket.write(RecordWriter.allocate_and_encode(signIn),this);
			}
			else {
				connectFail(error);
			}
		}

		public void handle_write(IOError error) {
			if (error.isOK()) {
				// The keep-alive duration also serves as the deadline for the server's SignIn
				// reply.
				timeoutTimer = Asio.waitFromNowOnce(service,keepAlive,new IHandleTimeout() {					
					public void handle_timeout(IOError error) {
						if (error.isOK()) {
							connectFail("Sign-in timeout");
						}
					}
				});
				RecordReader.readOneRecord(socket,SignIn.signInFactory,this);
			}
			else {
				connectFail(error);
			}
		}

		public void handle_read_record(IRecord record, IOError error) {
			// Cancelled first so a late expiry cannot fail an attempt that already has its reply.
			timeoutTimer.cancel();
			
			if (!error.isOK()) {
				connectFail(error);
			}
			else if (record == null || record instanceof SignIn == false) {
				connectFail("Expecting sign-in");
			}
			else {
				SignIn signIn = (SignIn)record;
				// The Connection's writer uses the keep-alive interval announced by the server
				// rather than our own.
				connection = new Connection(socket,signIn.get_keep_alive());
				connectState = ConnectState.connected;
				// custom() carries the server's limit on requests per connection.
				connectSuccess(signIn.custom());
			}			
		}
		
	}
		
	public StoredDataProviderTCP(IOService service,SocketAddress address) {
		this.service = service;
		this.address = address;
	}
	
	private void cancel(Object mes,boolean bad) {
		// Acting only when connected makes repeated calls, such as a write error followed by a
		// keep-alive error, do nothing after the first.
		if (connectState == ConnectState.connected) {
			if (bad) {
				logger.warn(mes);
			}
			else {
				logger.info(mes);
			}
			
			for (GetBase<?> get : awaitingAnswer.values()) {
				get.setError();
			}
			
			awaitingAnswer.clear();
			
			connection.cancelIO();
			connection = null;
			
			if (cancelTimer != null) {
				cancelTimer.cancel();
			}
			
			sentRequests = 0;
			connectState = ConnectState.notConnected;
			// If requests are still queued, this starts a new ConnectIO now that the state is
			// notConnected.
			checkQueue();
		}
	}
	
	private void sendRequests() {
		if (cancelTimer != null) {
			cancelTimer.cancel();
		}
		
		// Sends no more than the quota allows; e.g. a limit of 10 with 8 already sent and 5 queued
		// sends 2, and the other 3 wait for a later connection.
		int reqs = Math.min(requestQueue.size(), maxRequestsPerConnection-sentRequests);
		
		logger.debug("Sending " + reqs + " requests");

		sentRequests += reqs;
		requestCount.addAndGet(reqs);
		
		List<IRecord> toSend = new ArrayList<IRecord>(reqs);		
		while (reqs-- != 0) {
			GetBase<?> get = requestQueue.poll();
			// Registered before the write so answers can be matched, and so a failed write lets
			// cancel fail them all.
			awaitingAnswer.put(get.getRefNum(),get);
			toSend.add(get);
		}
		
		// The whole batch is encoded into one buffer and written at once.
		connection.write(RecordWriter.allocate_and_encode(toSend),new IHandleWriteKeepAlive() {					
			public void handle_write_keep_alive(IOError error) {
				if (!error.isOK()) {
					cancel(error,true);
				}
			}
		});
	}
	
	private void connectSuccess(long stored_max_req) {
		// A server value of 0, a negative value or a value above Integer.MAX_VALUE means
		// unlimited; e.g. 0 gives Integer.MAX_VALUE, while 100 stays 100.
		maxRequestsPerConnection = (int) ((stored_max_req > 0 && stored_max_req <= Integer.MAX_VALUE) ? stored_max_req : Integer.MAX_VALUE);
		
		connectionCount++;
		
		logger.info("Signed in to " + address + ", max requests " +
				((maxRequestsPerConnection == Integer.MAX_VALUE) ? "unlimited" : maxRequestsPerConnection) +
				", connection " + connectionCount);
		checkQueue();
	}
	
	private void checkQueue() {
		if (!requestQueue.isEmpty()) {
			switch (connectState) {
			case connected:
				// With the quota used up, queued requests wait until this connection closes and
				// cancel reconnects.
				if (sentRequests < maxRequestsPerConnection) {
					sendRequests();
				}
				break;
			case notConnected:
				(new ConnectIO(1)).start();
				break;
			}
		}
	}
	
	/** 
	 * Does the (thread-safe) job of submitting a get request to the queue for sending 
	 */
	private <R> void addGet(final GetBase<R> get) {		
		// Reference numbering, queueing and sending all run on the IOService thread, so callers on
		// other threads never touch that state directly.
		service.add_custom_callback(new IHandleCustomCallback() {			
			public void handle_custom_callback() {
				// Numbers start at 1 and increase for each request.
				get.setRefNum(++requestCounter);
				requestQueue.add(get);
				checkQueue();
			}
		});
	}
	
	public String getIdentifier() {
		return "tcp " + address;
	}
	
	public String getRequestStatus(boolean reset) {
		// With reset, the count is read and zeroed in one atomic step.
		return "tcp:" + address + " " + (reset ? requestCount.getAndSet(0) : requestCount.get());		
	}
	
	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
		// The request is handed to the IO thread, and the result comes from future.get(); the
		// matching answer or an error reaches the request through set or setError.
		GetSequenceNumber future = new GetSequenceNumber(descriptor, fromTime, toTime);
		addGet(future);
		return future.get();
	}

	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
		GetSequenceData future = new GetSequenceData(descriptor, intervals, max_count);
		addGet(future);
		return future.get();
	}

	public LatestDataResult getLatestData(TypeDescriptor descriptor) {
		GetLatestData future = new GetLatestData(descriptor);
		addGet(future);
		return future.get();
	}
	
	private static final IRecordFactory factory = new ARecordFactory() {
		public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
			// The type is chosen by clearing the reference-number bits; any other id decodes to
			// null, which the Connection logs as a null record.
			switch (header.getID() & ~refNumMask) {
			case idPutSequenceNumber:
				return new PutSequenceNumber(header,buffer);
			case idPutSequenceData:
				return new PutSequenceData(header,buffer);
			case idPutLatestData:
				return new PutLatestData(header,buffer);
				/* StoredDataProviderTCP is only interested in put-responses */
			default:
				return null;
			}
		}
	};
}
