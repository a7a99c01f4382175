/*
 * Serves stored-data requests over one socket in two phases. First a single record is read with
 * the SignIn factory. Once it arrives, a keep-alive reader and writer take over the socket; the
 * reader's timeout is the default and the writer's interval is the client's. Each decoded request
 * is answered on the executor, and its put is queued back onto the socket's IO service. close is
 * the one way out, and it tells the listener.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.Defaults;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.SystemUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * The server side of one stored-data connection, started by its constructor. It reads the
 * client's SignIn and answers with one whose custom value is the request limit. Then each Get is
 * answered by the provider on the executor, and its Put is written back through the IO service.
 * A read, write or keep-alive error, or the end of the stream, closes the connection.
 */
public class IncomingConnection implements IHandleReadRecord, IHandleWrite, IHandleReadRecordKeepAlive,
		IHandleKeepAliveError, IHandleWriteKeepAlive {
	private static final Logger logger = Logger.getLogger(IncomingConnection.class);

	public interface CloseListener {
		void closed();
	}

	private static final IRecordFactory factory = new ARecordFactory() {
		public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
			// The refNum bits are masked off to pick the request type. Any other id gives null,
			// which handle_read_record_keep_alive logs and skips.
			switch (header.getID() & ~StoredDataProviderTCP.refNumMask) {
			case StoredDataProviderTCP.idGetSequenceNumber:
				return new GetSequenceNumber(header, buffer);
			case StoredDataProviderTCP.idGetSequenceData:
				return new GetSequenceData(header, buffer);
			case StoredDataProviderTCP.idGetLatestData:
				return new GetLatestData(header, buffer);
			default:
				return null;
			}
		}
	};

	private final TCPSocket socket;
	private final int serial;
	private final int requestLimit;
	private final IStoredDataProvider provider;
	private final Executor executor;
	private final CloseListener closeListener;
	/**
	 * Both stay null until the sign-in arrives and are then set together, which close relies on.
	 */
	private RecordReaderKeepAlive reader = null;
	private WriterKeepAlive writer = null;
	private boolean closed = false;

	public IncomingConnection(TCPSocket socket, int serial, int requestLimit, IStoredDataProvider provider,
			Executor executor, CloseListener closeListener) {
		this.socket = socket;
		this.serial = serial;
		this.requestLimit = requestLimit;
		this.provider = provider;
		this.executor = executor;
		this.closeListener = closeListener;
		RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
	}

	/** Closes the connection once, whatever reached it first */
	private void close(Object mes) {
		if (!closed) {
			closed = true;
			logger.info("[" + serial + "] Closed | " + mes);
			// Before sign-in only the raw socket exists to cancel. Afterwards the reader's cancel
			// also stops its timer and cancels the socket.
			if (reader != null) {
				reader.cancel();
				writer.cancel();
			}
			else {
				socket.cancel();
			}
			// The closed guard lets the listener run at most once per connection.
			closeListener.closed();
		}
	}

	public void handle_read_record(IRecord record, IOError error) {
		if (!error.isOK()) {
			close(error);
		}
		else if (!(record instanceof SignIn)) {
			// This branch is also reached when the first record had an unknown id and decoded to
			// null.
			close("Expecting sign-in");
		}
		else {
			SignIn signIn = (SignIn) record;
			reader = new RecordReaderKeepAlive(socket, factory, this, this, Defaults.DefaultTimeout.inMillis());
			writer = new WriterKeepAlive(socket, this, signIn.get_keep_alive().inMillis());
			// The reply's custom value tells the client the request limit; its group is null and
			// its keep-alive is the default.
			SignIn reply = new SignIn(null, SystemUtils.globalUUID.toString(), requestLimit, Defaults.DefaultKeepAlive);
			// This is written straight on the socket, so its completion goes to handle_write and
			// not to the keep-alive write handler.
			socket.write(RecordWriter.allocate_and_encode(reply), this);
		}
	}

	public void handle_write(IOError error) {
		if (!error.isOK()) {
			close(error);
		}
	}

	public void handle_read_record_keep_alive(IRecord record) {
		if (!(record instanceof GetBase<?>)) {
			logger.warn("[" + serial + "] Ignoring unknown record");
			return;
		}
		final GetBase<?> get = (GetBase<?>) record;
		executor.execute(new Runnable() {
			public void run() {
				// answer calls the provider, which may block, so it runs on the executor and not
				// in the reader's callback.
				final PutBase<?> put = get.answer(provider);
				socket.getIOService().add_custom_callback(new IHandleCustomCallback() {
					public void handle_custom_callback() {
						// The connection may have closed while the provider worked; the put is
						// then dropped.
						if (!closed) {
							writer.write(RecordWriter.allocate_and_encode(put), IncomingConnection.this);
						}
					}
				});
			}
		});
	}

	public void handle_keep_alive_error(IOError error, KeepAliveError type) {
		// A timeout has no meaningful IOError, so a plain message is logged for it.
		close(type == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : error);
	}

	public void handle_write_keep_alive(IOError error) {
		if (!error.isOK()) {
			close(error);
		}
	}
}
