/*
 * Serves one signed-in client connection. A keep-alive record reader passes each decoded record to
 * handle_read_record_keep_alive, which answers time requests and turns subscribe and unsubscribe
 * requests into calls on the parent server. It replies with a result record and, after a
 * successful subscribe, a handle alias. Every outgoing buffer goes through send, which counts the
 * write here and in the parent until handle_write_keep_alive completes it. A one-shot timer runs
 * while the client has no subscriptions; when it fires, a shutdown record is queued and the
 * connection is cancelled after a write completes. cancel stops the reader, writer and timer and
 * unregisters the client from the parent.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.server.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.UTCTime;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;

public class ClientIO implements IHandleReadRecordKeepAlive, IHandleKeepAliveError, IHandleWriteKeepAlive,
                                 IHandleTimeout {
	private static final Logger                        logger  = Logger.getLogger( ClientIO.class );
	/**
	 * One instance is shared by all clients; record IDs it does not know decode to null.
	 */
	private static final IRecordFactory                factory = new RecordFactoryServer( );
	private final LiveDataServerTCP                    parent;
	private final RecordReaderKeepAlive                reader;
	private final WriterKeepAlive                      writer;
	private final IClientPermissions                   permissions;
	/**
	 * Non-null only while subscription_count is zero: it is cleared when the first subscription
	 * arrives and recreated when the last one is removed.
	 */
	private Timer                                      timer;
	/**
	 * Changed only after the parent has accepted a subscribe or unsubscribe, so it tracks accepted
	 * requests only.
	 */
	private int                                        subscription_count = 0;
	/**
	 * Once set, the next write that completes without error cancels the connection, using this
	 * text as the reason.
	 */
	private String                                     shutdown_after_write = null;
	/**
	 * Number of writes handed to writer that have not completed yet; the parent compares it with
	 * clientWriteQueueLimit before sending live data.
	 */
	private int                                        writeQueueSize     = 0;
	/**
	 * The client's identity: hashCode and equals use only this value, so the parent's client set
	 * is keyed on it.
	 */
	private final int                                  serial_number;

	public ClientIO( Duration client_keep_alive, Duration my_timeout, int serial_number, IClientPermissions permissions,
	                 LiveDataServerTCP parent, TCPSocket socket ) {
		this.serial_number = serial_number;
		this.permissions = permissions;
		this.parent = parent;
		// This object acts as both the record handler and the keep-alive error handler; the read
		// timeout is passed in milliseconds.
		reader = new RecordReaderKeepAlive(socket, factory, this, this, my_timeout.inMillis( ) );
		// The writer shares the reader's socket and reports completions and keep-alive errors back
		// to this object.
		writer = new WriterKeepAlive(reader.getSocket( ), this, client_keep_alive.inMillis( ) );

		// Start a timer that shuts down the client if there are no subscriptions for some time
		timer = Asio.waitFromNowOnce( socket.getIOService( ), parent.noSubscriptionsTimeout, this );
	}

	private void logDebug( Object mes ) {
		logger.debug( "(" + serial_number + ") " + mes );
	}

	/**
	 * Cancels the connection with the client.
	 * @param mes Reason for the cancellation
	 */
	void cancel( Object mes ) {
		// Keeps a second cancel, for example a keep-alive error after a write error, from removing
		// the client from the parent twice and lowering its connection count twice.
		if ( reader.is_cancelled( ) ) {
			return;
		}

		if ( mes != null ) {
			logDebug( mes );
		}

		reader.cancel( );
		writer.cancel( );
		if ( timer != null ) {
			timer.cancel( );
		}

		parent.removeClient( this );
		logDebug( "Disconnected" );
	}

	private void processLiveDataRequest( LiveDataRequest record ) {
		logDebug( "Received request: " + record );

		final TypeDescriptor descriptor = record.getDescriptor( );

		// Stays 0 unless the subscription succeeds, and it is only read on the successful
		// subscribe path.
		int handle = 0;
		String error_msg = null, reject_reason = null;
		try {
			if ( record.subscribe( ) ) {
				// See if client may subscribe
				reject_reason = permissions.maySubscribeTo( descriptor, serial_number );
				if ( reject_reason == null ) {
					// If so, subscribe
					handle = parent.subscribe( descriptor, this );
				}
			} else {
				parent.unsubscribe( descriptor, this );
			}
		}
		catch ( Subscriptions.AlreadySet ex ) {
			error_msg = "Already subscribes";
		}
		catch ( Subscriptions.NotSet ex ) {
			error_msg = "Subscription non-existent";
		}

		// Notify client of result
		if ( reject_reason != null ) {
			logDebug( "Access denied" );
			sendRecord( LiveDataRequestResponse.createDenied( record, reject_reason ) );
		} else if ( error_msg != null ) {
			logDebug( "(Un)subscription error, " + error_msg );
			sendRecord( LiveDataRequestResponse.createError( record, error_msg ) );
		} else {
			logDebug( "Request ok" );
			sendRecord( LiveDataRequestResponse.createOK( record ) );
			if ( record.subscribe( ) ) {
				// Sent after the OK so the client can map the handle in later live-data records to
				// this descriptor.
				sendRecord( new HandleAlias( handle, descriptor ) );
				// For example, the first subscribe takes the count from 0 to 1 and cancels the
				// no-subscription timer; later subscribes only increment it.
				if ( subscription_count == 0 ) {
					// cancel live data timeout
					timer.cancel( );
					timer = null;
				}
				subscription_count++;
			} else {
				// Update timeout if no more subscriptions for this client
				subscription_count--;
				// For example, dropping the last subscription takes the count from 1 to 0 and
				// starts a new wait of noSubscriptionsTimeout.
				if ( subscription_count == 0 ) {
					timer = Asio.waitFromNowOnce( reader.getSocket( ).getIOService( ), parent.noSubscriptionsTimeout,
					                              this );
				}
			}
		}
	}

	public void handle_read_record_keep_alive( IRecord record ) {
		// The factory yields null for record IDs it does not recognise.
		if ( record == null ) {
			logDebug( "Ignoring unknown record" );
		} else if ( record instanceof LiveDataRequest ) {
			processLiveDataRequest( ( LiveDataRequest ) record );
		} else if ( record instanceof UTCTime ) {
			// A UTCTime record is answered with the server's current UTC time.
			sendRecord( new UTCTime( TimeUtils.getUTCTime( ) ) );
		} else {
			logDebug( "Ignoring unknown record " + record.getHeader( ) + ", " + record );
		}
	}

	public void handle_keep_alive_error( IOError error, KeepAliveError type ) {
		// A read timeout is logged with a fixed text; any other error is logged as the IOError
		// itself.
		cancel( type == KeepAliveError.ReadTimeout ? "Connection timeout" : error );
	}

	public void handle_write_keep_alive( IOError error ) {
		// Balances the increments in send; every completion lowers both counters, whether or not
		// the write succeeded.
		parent.queued_writes--;
		writeQueueSize--;
		if ( !error.isOK( ) ) {
			cancel( error );
		} else if ( shutdown_after_write != null ) {
			cancel( shutdown_after_write );
		}
	}

	/**
	 * Called by <code>timer</code> as a time out error handler.
	 * <code>timer</code> keeps track of the interval between the last subscription change for this client.
	 */
	public void handle_timeout( IOError error ) {
		if ( error.isOK( ) ) {
			// No subscriptions for some time; disconnect this client
			shutdown_after_write = "No subscriptions, shutting down";
			// The reason is stored before the record is queued, so the completion of a write
			// triggers the disconnect.
			sendRecord( new Shutdown( 1, "No subscriptions" ) );
		}
	}

	/**
	 * Returns the serial number for this connection.
	 */
	int serial_number( ) {
		return serial_number;
	}

	/**
	 * Transmit the given encoded data over this connection.
	 * @param buffer The encoded data to be sent
	 */
	void send( ByteBuffer buffer ) {
		// Both counters rise before the write is queued, and handle_write_keep_alive lowers both
		// when it completes.
		parent.queued_writes++;
		writeQueueSize++;
		writer.write( buffer, this );
	}

	int getWriteQueueSize( ) {
		return writeQueueSize;
	}

	private void sendRecord( IRecord record ) {
		// Each record is encoded into a newly allocated buffer.
		send( RecordWriter.allocate_and_encode( record ) );
	}

	public int hashCode( ) {
		// Matches equals, which also compares only serial_number.
		return serial_number;
	}

	public boolean equals( Object obj ) {
		return obj instanceof ClientIO && serial_number == ( ( ClientIO ) obj ).serial_number;
	}
}
