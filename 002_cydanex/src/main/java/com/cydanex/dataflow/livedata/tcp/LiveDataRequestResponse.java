/*
 * Reply to a LiveDataRequest: the echoed request, a short result code (OK, Denied or Error) and an
 * optional message. The constructor is private, so instances come only from the static factories;
 * create decodes one from a buffer and the others build replies. The body is the request encoding,
 * then the code, then the message bytes with no length prefix, so the message length has to be
 * worked out from the record size.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class LiveDataRequestResponse implements IRecord
{

    /**
     * Wire values of the result code; isOK, isDenied and isError compare against them.
     */
    private static final short OK     = 0;
    private static final short Denied = 1;
    private static final short Error  = 2;

    private LiveDataRequestResponse(LiveDataRequest request, short response, String message)
    {
        this.request = request;
        this.response = response;
        this.message  = message;
    }

    public static LiveDataRequestResponse create(RecordInfo header, ByteBuffer buffer)
    {
        int recordSize = header.getRecordSize();
        LiveDataRequest request = new LiveDataRequest(buffer);
        short res = buffer.getShort();
        // The message length is what remains after the request and the 2-byte code. With the
        // 38-byte request and a record size of 50, that is 50 - 38 - 2 = 10 bytes.
        String mes = Helpers.getString(buffer, recordSize - request.getHeader().getRecordSize() - 2);
        return new LiveDataRequestResponse(request, res, mes);
    }

    public static LiveDataRequestResponse createOK(LiveDataRequest request)
    {
        return new LiveDataRequestResponse(request, OK, null);
    }

    public static LiveDataRequestResponse createDenied(LiveDataRequest request, String message)
    {
        return new LiveDataRequestResponse(request, Denied, message);
    }

    public static LiveDataRequestResponse createError(LiveDataRequest request, String message)
    {
        return new LiveDataRequestResponse(request, Error, message);
    }

    @Override
    public RecordInfo getHeader()
    {
       // A null message adds no bytes, so an OK reply is 38 + 2 = 40 bytes. The length uses
       // getBytes with the platform charset, the same call that toBuffer uses.
       return new RecordInfo(LiveDataProviderTCP.idLiveDataRequestResponse,
                             request.getHeader().getRecordSize() +
                             (message != null ? message.getBytes().length : 0) + 2);
    }

    @Override
    public void toBuffer(ByteBuffer buffer)
    {
       request.toBuffer(buffer);
       buffer.putShort(response);
       if (message != null)
           buffer.put(message.getBytes());
    }

    public boolean isOK()     { return response == OK; }
    public boolean isDenied() { return response == Denied; }
    public boolean isError()  { return response == Error; }

    public String getMessage() { return message; }
    public LiveDataRequest getRequest() { return request; }

// Private

    private final LiveDataRequest request;
    private final short response;
    private final String message;

}
