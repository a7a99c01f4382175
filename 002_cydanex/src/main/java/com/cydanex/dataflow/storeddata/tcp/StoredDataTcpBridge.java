package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IHandleAccept;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.protocol.Defaults;
import com.cydanex.utils.Asio;

import java.util.concurrent.Executor;

public class StoredDataTcpBridge implements IHandleAccept, IHandleTimeout {
	protected final static Logger logger = Logger.getLogger(StoredDataTcpBridge.class);
	private final IOService service;
	private final int port;

	/** Maximum number of concurrent connections */
	private final int connectionLimit;
	
	/** Maximum requests per connection */
	private final int requestLimit;
	private final IStoredDataProvider provider;
	private final Executor executor;
	private Acceptor acceptor = null;
	private Timer retryTimer = null;

	/** When true, accepts are cancelled and will not be restarted */
	private boolean cancelAccepts = false;

	/** Total number of connections accepted */
	private int totalConnections = 0;

	/** Number of active connections, for testing against {@link connectionLimit} */
	private int connections = 0;

	private IncomingConnection.CloseListener connectionListener = new IncomingConnection.CloseListener() {
		public void closed() {
			connectionClosed();
		}
	};

	/**
	 * Constructs StoredDataTcpBridge with the given parameters, but does
	 * not start listening for connections.
	 * @param port The port to accept connections on
	 * @param connectionLimit The maximum number of concurrent accepted connections
	 * @param requestLimit The number of requests that a connection accepts
	 * @param provider The provider that is wrapped and made accessible on the bridge
	 * @param executor The executor that will handle potentially long processes 
	 */
	public StoredDataTcpBridge(IOService service, int port,
			int connectionLimit, int requestLimit, IStoredDataProvider provider, Executor executor) {
		this.service = service;
		this.port = port;			
		this.connectionLimit = connectionLimit;
		this.requestLimit = requestLimit;
		this.provider = provider;
		this.executor = executor;		
	}
	

	/**
	 * Starts listening for connections, unless accepts have been cancelled.
	 */
	public void start_accept() {
		if (!cancelAccepts) {
			logger.info("Listening on port " + port);

			if (acceptor == null) {
				acceptor = new Acceptor(service,port,-5);				
			}

			acceptor.accept(this);		
		}
	}

	/** Connection accepted, or retry on error */
	public void handle_accept(TCPSocket socket, IOError error) {

		if (error.isOK()) {
			totalConnections++;
			connections++;

			logger.info("[" + totalConnections + "] New connection" + " (" + connections + " connected)");

			// The connection is not kept here. It reports its close through connectionListener.
			new IncomingConnection(socket,totalConnections,requestLimit,provider,executor,connectionListener);

			// At the limit no new accept is issued. Connections above it wait unaccepted until
			// connectionClosed restarts accepting.
			if (connections < connectionLimit) {  //don't accept above connection limit
				//anything above the connection limit will remain unaccepted in the queue
				start_accept();
			}
		}
		else if (acceptor != null) {
			logger.warn("Accept error | " + error);

			// The failed acceptor is discarded, and start_accept later creates a new one.
			acceptor.cancel();
			acceptor = null;

			if (!cancelAccepts) {  //don't schedule another start_accept unless required
				retryTimer = Asio.waitFromNowOnce(service,Defaults.DefaultListenRetry,this);
			}
		}
	}
	
	/** A connection has ended */
	private void connectionClosed() {
		// The check comes before the decrement. Equality means accepting was stopped at the limit
		// and must resume now.
		if (connections == connectionLimit) {
			// This does nothing once stopAccepts has run.
			start_accept();				//start accepting connections again if we've gone below the limit
		}
		
		connections--;
	}
	
	/** Retry delay expired: starts accepting again */
	public void handle_timeout(IOError error) {		
		// The timer is cleared even when cancelled, so stopAccepts never cancels a spent timer.
		retryTimer = null;
		if (error.isOK()) {
			start_accept();
		}
	}
	
	/** Calling this method cancels all accepts permanently by setting {@link cancelAccepts} */
	public void stopAccepts() {
		// This runs on the service thread, like the accept and timer handlers, so the fields it
		// changes are not shared across threads.
		service.add_custom_callback(new IHandleCustomCallback() {			
			public void handle_custom_callback() {
				logger.info("Cancelling accepts");

				if (acceptor != null) {
					acceptor.cancel();
					acceptor = null;
				}

				if (retryTimer != null) {
					retryTimer.cancel();
					retryTimer = null;
				}

				cancelAccepts = true;
			}
		});
	}
}
