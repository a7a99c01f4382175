/*
 * Accepts TCP connections up to a limit and hands each one to SignInIO. After sign-in, it keeps
 * one ClientIO per client and a Subscriptions table that maps descriptors to subscribed clients
 * and handles. The public entry points send, setConnectionStatus, addSubscriptionInfo,
 * removeSubscriptionInfo and cancel only post callbacks to the IOService, so the client set,
 * subscriptions and counters are changed on that service's thread. Each live-data record is
 * encoded once and every subscriber gets a duplicate view of the buffer, except subscribers whose
 * write queue has reached the limit, which are cancelled instead. When info logging is enabled, a
 * timer logs throughput statistics every interval.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IHandleAccept;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.server.ILiveDataServer;
import com.cydanex.dataflow.livedata.server.ISubscriptionInfo;
import com.cydanex.dataflow.livedata.server.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.Defaults;
import com.cydanex.utils.Duration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of a live data server that serves live data over TCP.
 *
 */
public class LiveDataServerTCP implements ILiveDataServer {
	private static final Logger                        logger                    = Logger.getLogger( LiveDataServerTCP.class );
	/**
	 * Time SignInIO allows, counted from its construction, for the sign-in read and reply to
	 * finish.
	 */
	protected final Duration                           signinTimeout             = new Duration( 10L, Duration.Unit.SECONDS );
	/**
	 * During sign-in, clients asking for a shorter keep-alive interval than this are sent a
	 * Shutdown.
	 */
	protected final Duration                           minimumClientKeepAlive    = new Duration( 2L, Duration.Unit.SECONDS );
	protected final Duration                           serverKeepAlive           = Defaults.DefaultKeepAlive;
	private final Duration                             serverTimeout             = Defaults.DefaultTimeout;
	/**
	 * How long a signed-in client may go without subscriptions before it is sent a shutdown.
	 */
	final Duration                                     noSubscriptionsTimeout    = new Duration( 10L, Duration.Unit.SECONDS );
	private final Duration                             statisticsTimeInterval    = new Duration( 5L, Duration.Unit.SECONDS );
	private final Subscriptions<ClientIO>              subs;
	/**
	 * Holds signed-in clients only; connections still signing in are counted in connected_count
	 * but not stored here.
	 */
	private final Set<ClientIO>                        clients                   = new HashSet<ClientIO>( );
	private final Acceptor                             acceptor;
	private final Timer                                statisticsTimer;
	/**
	 * Accepting pauses when connected_count reaches this value and resumes in connectionGone.
	 */
	private final int                                  connectionsLimit;
	private final String                               identifier;
	private final IClientPermissionsProvider           permissionProvider;
	private final List<IServerListener>                listeners                 = new LinkedList<IServerListener>( );
	/**
	 * Per-client cap on incomplete writes, checked for each subscriber before live data is sent.
	 */
	final int                       clientWriteQueueLimit;
	/**
	 * Absolute expiry time in milliseconds, advanced by one interval each round so the reports do
	 * not drift with handler delays.
	 */
	private long                                       statistics_expire_time;
	/**
	 * Pre-incremented for each accepted connection, so serial numbers start at 1.
	 */
	private int                                        client_serial_counter     = 0;
	/**
	 * Counts connections from accept until sign-in fails or the client is removed.
	 */
	private int                                        connected_count           = 0;
	/**
	 * This counter and the three below cover one interval; resetStatisticsTimer zeroes the record
	 * counts and stores the service's byte totals as the new baselines.
	 */
	private int                                        incoming_record_count;
	private int                                        outgoing_record_count;
	private long                                       io_read_bytes;
	private long                                       io_write_bytes;
	/**
	 * The last connection status sent to clients; it is only sent again when it changes.
	 */
	private boolean                                    connectedToDataSource = false;

	/**
	 * Sum of incomplete writes over all clients, kept by ClientIO.send and handle_write_keep_alive
	 * and shown in the statistics.
	 */
	int queued_writes = 0;

	public LiveDataServerTCP( IOService service, IClientPermissionsProvider permission_provider, int listen_port,
	                          String identifier, int connections_limit, int client_write_queue_limit ) {
		this.identifier = identifier;
		connectionsLimit = connections_limit;
		clientWriteQueueLimit = client_write_queue_limit;
		subs = new Subscriptions<ClientIO>( );
		acceptor = new Acceptor( service, listen_port );
		// The statistics timer exists only when info logging is on; it is used only after this
		// null check or from its own handler.
		statisticsTimer = logger.isInfoEnabled( ) ? new Timer( service ) : null;
		permissionProvider = permission_provider;

		// Start statistics timer
		if ( statisticsTimer != null ) {
			// Starting from now, the first report expires one interval later.
			statistics_expire_time = System.currentTimeMillis( );
			resetStatisticsTimer( );
		}
		listen( );
	}

	private void listen( ) {
		logger.info( "Listening on port " + acceptor.getPort( ) );
		// Only one accept is outstanding at a time; handleAccept re-arms it.
		acceptor.accept( handleAccept );
	}

	private final IHandleAccept handleAccept = new IHandleAccept( ) {
		public void handle_accept( TCPSocket socket, IOError error ) {
			// A cancelled accept is not re-armed, so listening ends after the server's cancel.
			if ( error.isCancelled( ) ) {
				logger.debug( "Accept cancelled" );
			} else {
				if ( error.isOK( ) ) {
					connectionNew( socket );
				} else {
					logger.warn( "Accept error" );
				}

				// Accept new connections if connections limit has not been reached yet. Otherwise accepting
				// is resumed by connectionGone().
				if ( connected_count < connectionsLimit ) {
					listen( );
				}
			}
		}
	};

	/**
	 * Called if a new connection has been made.
	 * @param socket Socket to the client
	 */
	private void connectionNew( TCPSocket socket ) {
		connected_count++;
		int id = ++client_serial_counter;
		logger.info( "New connection " + id + " (" + connected_count + " connections)" );

		for ( IServerListener listener : listeners ) {
			listener.newConnection( id );
		}

		// SignInIO ends with either addClient or signinFailed, and each of them releases or keeps
		// the slot counted above.
		new SignInIO( this, socket, id ).start( );
	}

	/**
	 * Called when connection to a client gets closed.
	 */
	private void connectionGone( ) {
		// Checked before the decrement, so equality means accepting was stopped at the limit; the
		// acceptor check stops a cancelled server from listening again.
		if ( connected_count == connectionsLimit && !acceptor.is_cancelled( ) ) {
			// Accepting stopped at the connections limit; resume it now that a connection is gone
			listen( );
		}
		connected_count--;
	}

	private void resetStatisticsTimer( ) {
		IOService service = acceptor.getIOService( );
		outgoing_record_count = 0;
		incoming_record_count = 0;
		io_read_bytes = service.get_read_count( );
		io_write_bytes = service.get_write_count( );

		// Adds the interval to the previous expiry rather than to the current time.
		statistics_expire_time += statisticsTimeInterval.inMillis( );
		statisticsTimer.set_expire_time( statistics_expire_time );
		statisticsTimer.wait( handleTimeout );
	}

	/**
	 * Rounds a rate for display, for example 500 gives "500 ", 12345 gives round(12345/1024) = 12,
	 * that is "12 k", and 20000000 gives 19531 k, which is over 9999 and so becomes "19 M".
	 */
	private static String speedToString( float itemsPerSecond ) {
		int v = Math.round( itemsPerSecond );
		if ( v <= 9999 ) {
			return v + " ";
		}

		v = Math.round( itemsPerSecond / 1024.0f );
		if ( v <= 9999 ) {
			return v + " k";
		}

		v = Math.round( itemsPerSecond / 1048576.0f );
		return v + " M";
	}

	private final IHandleTimeout handleTimeout = new IHandleTimeout( ) {
		public void handle_timeout( IOError error ) {
			if ( error.isOK( ) ) {
				IOService service = acceptor.getIOService( );
				// Bytes moved since the last baseline, divided below by the interval in seconds,
				// 5.0 by default.
				long read_bytes = service.get_read_count( ) - io_read_bytes;
				long write_bytes = service.get_write_count( ) - io_write_bytes;
				float seconds = 0.001f * statisticsTimeInterval.inMillis( );
				logger.info( "I/O stats: reads " + speedToString( read_bytes / seconds ) + "b/s, " + "writes "
				             + speedToString( write_bytes / seconds ) + "b/s, " + "in "
				             + speedToString( incoming_record_count / seconds ) + "/s, " + "out "
				             + speedToString( outgoing_record_count / seconds ) + "/s, " + "clients "
				             + clients.size( ) + ", " + "avg "
				             + ( clients.isEmpty( ) ? "-" : speedToString( outgoing_record_count / seconds
				                                                           / clients.size( ) ) ) + "/client/s, "
				             + "queued " + queued_writes );
				resetStatisticsTimer( );
			}
		}
	};

	IClientPermissions getPermissions( SignIn signin ) {
		// Permissions are chosen by the group named in the sign-in record.
		return permissionProvider.getPermissions( signin.get_group( ) );
	}

	/**
	 * Adds a client to the server. Called if sign-in went ok.
	 * @param socket Connection to the client
	 * @param client_keep_alive The keep-alive interval wished for by the client
	 * @param serial_number Serial number for this connection
	 */
	void addClient( TCPSocket socket, IClientPermissions permissions, Duration client_keep_alive, int serial_number ) {
		// The priority from the client's permissions is applied to the socket before ClientIO
		// starts any I/O on it.
		socket.setDefaultPriority( permissions.getPriority( ) );
		// serverTimeout becomes the client's read timeout, and the client's requested keep-alive
		// sets its write keep-alive.
		ClientIO client = new ClientIO( client_keep_alive, serverTimeout, serial_number, permissions, this, socket );
		clients.add( client );

		logger.info( "Added client " + serial_number + " (" + clients.size( ) + " clients)" );
		for ( IServerListener listener : listeners ) {
			listener.addedClient( serial_number );
		}

		// A client joining while the data source is connected learns this at once; otherwise it
		// only receives the status when it next changes.
		if ( connectedToDataSource ) {
			client.send( RecordWriter.allocate_and_encode( new ConnectionStatus( true ) ) );
		}
	}

	/**
	 * Called if sign-in failed.
	 * @param serial_number Serial number for this connection
	 * @param reason The reason why the sign-in failed
	 */
	void signinFailed( int serial_number, String reason ) {
		logger.info( "Signin failed " + serial_number + " | " + reason + " (" + connected_count + " connections)" );
		for ( IServerListener listener : listeners ) {
			listener.signinFailed( serial_number, reason );
		}
		// A failed sign-in frees its connection slot and may resume accepting.
		connectionGone( );
	}

	String getServerIdentifier( ) {
		return identifier;
	}

	/**
	 * Removes the specified client as disconnected.
	 * @param client The client that is no longer connected
	 */
	void removeClient( ClientIO client ) {
		// The client's subscriptions are dropped first, so later live data is no longer routed to
		// it.
		subs.removeAll( client );
		clients.remove( client );
		connectionGone( );

		int id = client.serial_number( );
		logger.info( "Removed client " + id + " (" + clients.size( ) + " clients, " + connected_count + " connections)" );
		for ( IServerListener listener : listeners ) {
			listener.removedClient( id );
		}
	}

	/**
	 * Subscribes the given client to the given data descriptor.
	 * @return Handle for live data coming for subscribed to descriptor
	 */
	int subscribe( TypeDescriptor descriptor, ClientIO client ) throws Subscriptions.AlreadySet {
		return subs.addObject( descriptor, client );
	}

	/**
	 * Unsubscribes the given client from the given data descriptor.
	 */
	void unsubscribe( TypeDescriptor descriptor, ClientIO client ) throws Subscriptions.NotSet {
		subs.removeObject( descriptor, client );
	}

	public void addSubscriptionInfo( final ISubscriptionInfo info ) {
		// Runs on the IOService thread, like every other change to subs.
		acceptor.getIOService( ).add_custom_callback( new IHandleCustomCallback( ) {
			public void handle_custom_callback( ) {
				subs.addSubscriptionInfo( info );
			}
		} );
	}

	public void removeSubscriptionInfo( final ISubscriptionInfo info ) {
		acceptor.getIOService( ).add_custom_callback( new IHandleCustomCallback( ) {
			public void handle_custom_callback( ) {
				subs.removeSubscriptionInfo( info );
			}
		} );
	}

	private void setConnectionStatusIoThread( boolean connectedToDataSource ) {
		// Only a change is sent; the record is encoded once and each client gets its own
		// duplicate, so buffer positions are independent.
		if ( this.connectedToDataSource != connectedToDataSource ) {
			this.connectedToDataSource = connectedToDataSource;
			IRecord record = new ConnectionStatus( connectedToDataSource );
			ByteBuffer buffer = RecordWriter.allocate_and_encode( record );
			for ( ClientIO client : clients ) {
				client.send( buffer.duplicate( ) );
			}
		}
	}

	public void send( final TypeDescriptor descriptor, final byte[] bytes ) {
		acceptor.getIOService( ).add_custom_callback( new IHandleCustomCallback( ) {
			public void handle_custom_callback( ) {
				// Any arriving data marks the source as connected, which sends a true status to
				// the clients if it was false.
				setConnectionStatusIoThread( true );
				incoming_record_count++;

				Subscriptions.Entry<ClientIO> entry = subs.getObjects( descriptor );
				// No entry means nobody subscribes to the descriptor; the data is dropped but is
				// still counted as incoming.
				if ( entry != null ) {
					IRecord record = new HandleWithData( entry.handle, bytes );
					ByteBuffer buffer = RecordWriter.allocate_and_encode( record );
					// Counts every subscriber, including those cancelled below instead of sent to.
					outgoing_record_count += entry.objects.size( );
					// cancel runs removeClient, which removes the client from subs, so cancelling
					// waits until the loop over entry.objects has finished.
					List<ClientIO> toKill = new LinkedList<ClientIO>( );
					for ( ClientIO client : entry.objects ) {
						// For example, with a limit of 100, a client with 100 writes still pending
						// is cancelled instead of being sent this record.
						if ( client.getWriteQueueSize( ) >= clientWriteQueueLimit ) {
							toKill.add(client);
						} else {
							client.send( buffer.duplicate( ) );
						}
					}
					for ( ClientIO client : toKill ) {
						client.cancel( "Write queue too large" );
					}
				}
			}
		} );
	}

	@Override
	public void setConnectionStatus(final boolean connectedToDataSource) {
		acceptor.getIOService( ).add_custom_callback( new IHandleCustomCallback( ) {
			public void handle_custom_callback( ) {
				setConnectionStatusIoThread(connectedToDataSource);
			}
		} );
	}

	public void cancel( ) {
		acceptor.getIOService( ).add_custom_callback( new IHandleCustomCallback( ) {
			public void handle_custom_callback( ) {
				// Stops accepting and statistics first, then disconnects every signed-in client.
				acceptor.cancel( );
				if ( statisticsTimer != null ) {
					statisticsTimer.cancel( );
				}

				// Disconnect all clients
				// Note that we have to make a copy of the clients collection, because removeClient() updates the
				// clients collection:
				for ( ClientIO client : new ArrayList<ClientIO>( clients ) ) {
					client.cancel( "Killed by parent" );
				}
			}
		} );
	}
}
