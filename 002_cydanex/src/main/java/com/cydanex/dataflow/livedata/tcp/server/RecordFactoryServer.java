/*
 * Decodes the records a client sends after sign-in by their header ID: UTCTime and LiveDataRequest
 * are built from the buffer, and any other ID yields null, which ClientIO logs and ignores.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequest;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.UTCTime;

import java.nio.ByteBuffer;

public class RecordFactoryServer extends ARecordFactory {
	public IRecord fromBuffer( RecordInfo header, ByteBuffer buffer ) {
		switch ( header.getID( ) ) {
			case 100663296:
				return new UTCTime( buffer );
			case LiveDataProviderTCP.idLiveDataRequest:
				return new LiveDataRequest( buffer );
			default:
				return null;
		}
	}
}
