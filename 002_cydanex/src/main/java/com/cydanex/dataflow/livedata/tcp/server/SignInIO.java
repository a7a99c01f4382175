/*
 * Runs the sign-in step for one new connection. start reads a single record; handle_read_record
 * checks that it is a SignIn with a high enough keep-alive and that the client's permissions allow
 * connecting, then writes back a SignIn reply or a Shutdown. handle_write then hands the socket to
 * parent.addClient or, if a shutdown reason was recorded, cancels. A timer started in the
 * constructor cancels the attempt if it does not finish within signinTimeout; all failures go
 * through cancel, which reports signinFailed to the parent.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.Pair;

public class SignInIO implements IHandleReadRecord, IHandleWrite {
	private static final Logger       logger   = Logger.getLogger( SignInIO.class );
	private final LiveDataServerTCP   parent;
	private final TCPSocket           socket;
	private final int                 serial_number;
	private final Timer               timer;
	private IClientPermissions        permissions;
	private Duration                  client_keep_alive;
	/**
	 * Set whenever the reply is a Shutdown; handle_write then cancels instead of adding the
	 * client.
	 */
	private String                    shutdown_after_write = null;

	private final IHandleTimeout handleTimeout = new IHandleTimeout( ) {
		public void handle_timeout( IOError error ) {
			if ( error.isOK( ) ) {
				cancel( "Timeout" );
			}
		}
	};

	public SignInIO( LiveDataServerTCP parent, TCPSocket socket, int serial_number ) {
		this.parent = parent;
		this.socket = socket;
		this.serial_number = serial_number;

		// The time limit counts from construction, before start begins reading.
		timer = Asio.waitFromNowOnce( socket.getIOService( ), parent.signinTimeout, handleTimeout );
	}

	public void start( ) {
		RecordReader reader = new RecordReader( socket, SignIn.signInFactory );
		reader.read_record( this );
	}

	private void cancel( String reason ) {
		// Stops the timer and an I/O failure from both reporting signinFailed and freeing the
		// connection slot twice.
		if ( socket.cancelled( ) ) {
			return;
		}

		socket.cancel( );
		timer.cancel( );
		parent.signinFailed( serial_number, reason );
	}

	private void logDebug( Object mes ) {
		logger.debug( "(" + serial_number + ") " + mes );
	}

	public void handle_read_record( IRecord record, IOError error ) {
		if ( !error.isOK( ) ) {
			cancel( error.toString( ) );
		} else if ( record == null || !( record instanceof SignIn ) ) {
			cancel( "Expecting sign-in record" );
		} else {
			SignIn signin = ( SignIn ) record;
			logDebug( "Received sign-in | " + signin );
			IRecord send_back = null;

			client_keep_alive = signin.get_keep_alive( );
			if ( client_keep_alive.compareTo( parent.minimumClientKeepAlive ) < 0 ) {
				// If keep-alive interval that the client wants is too low, disconnect it
				shutdown_after_write = "Keep-alive too low (" + client_keep_alive + " < "
									   + parent.minimumClientKeepAlive + ")";
				send_back = new Shutdown( 100, shutdown_after_write );
			} else {
				permissions = parent.getPermissions( signin );
				Pair<String, Short> reject = permissions.mayConnect( );
				if ( reject != null ) {
					String mes = reject.first( );
					// A missing severity is sent as 0.
					short severity = reject.second( ) != null ? reject.second( ) : 0;
					shutdown_after_write = "Access denied";
					if ( mes != null ) {
						shutdown_after_write += " | " + mes;
					}
					// The client sees only the permission message, while the logged reason is
					// prefixed with "Access denied".
					send_back = new Shutdown( severity, mes );
				} else {
					// The accept reply carries the server identifier, this connection's serial
					// number and the server's keep-alive interval.
					send_back = new SignIn( null, parent.getServerIdentifier( ), serial_number, parent.serverKeepAlive );
				}
			}

			socket.write( RecordWriter.allocate_and_encode( send_back ), this );
		}
	}

	public void handle_write( IOError error ) {
		if ( !error.isOK( ) ) {
			cancel( error.toString( ) );
		} else if ( shutdown_after_write == null ) {
			// The timer is cancelled before the handoff so that it cannot cancel the socket that
			// ClientIO now uses.
			timer.cancel( );
			parent.addClient( socket, permissions, client_keep_alive, serial_number );
		} else {
			cancel( shutdown_after_write );
		}
	}
}
