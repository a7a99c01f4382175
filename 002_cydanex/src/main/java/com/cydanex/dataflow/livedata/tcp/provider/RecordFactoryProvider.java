/*
 * Builds the record object that matches a record header's ID from the rest of its buffer, for the
 * provider's keep-alive reader. Only the upper 16 bits of the ID select the type, and two of the
 * cases use the provider's named constants. An unrecognised ID yields null, so callers must handle
 * a null record.
 */
package com.cydanex.dataflow.livedata.tcp.provider;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.UTCTime;

import java.nio.ByteBuffer;

public class RecordFactoryProvider extends ARecordFactory {

    public RecordFactoryProvider() {
    }

    /**
     * @return an object of type IRecord, or null if none found
     */
    @Override
    public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
        // The low 16 bits are masked away, so an ID whose upper half matches idConnectionStatus is
        // parsed as ConnectionStatus whatever its lower half holds.
        switch (header.getID() & 0xffff0000) { // ID of record type is more significant part of number
            case LiveDataProviderTCP.idConnectionStatus:
                return new ConnectionStatus(buffer);
            case LiveDataProviderTCP.idLiveDataRequestResponse:
                // This and Shutdown use static create methods that also receive the header, while
                // the others are built with constructors.
                return LiveDataRequestResponse.create(header, buffer);
            case 50331648:
                return new HandleAlias(buffer);
            case 301989888:
                return new HandleWithData(header, buffer);
            case 285212672:
                return new EventWithData(header, buffer);
            case 268435456:
                return new EventRaceWithData(header, buffer);
            case 16777216:
                return new SignIn(header, buffer);
            case 33554432:
                return Shutdown.create(header, buffer);
            case 100663296:
                return new UTCTime(buffer);
            // Unknown record types are not an error here. The caller decides what a null record
            // means.
            default:
                return null;
        }
    }

}
