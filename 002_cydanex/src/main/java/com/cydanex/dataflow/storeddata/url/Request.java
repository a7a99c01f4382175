/*
 * Base for a query run by the worker thread: the caller blocks in getResult until the worker calls
 * finish or error, which builds the subclass's result and hands it over through a one-slot queue.
 * setInfo and process return true when the request needs no more data.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Request {
    private final TypeDescriptor descriptor;
    /**
     * Capacity 1: reporting a second result before the first is taken makes add throw
     * IllegalStateException.
     */
    private final BlockingQueue<StoredDataResult> queue =
        new LinkedBlockingQueue<StoredDataResult>(1);

    public Request(TypeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public TypeDescriptor getDescriptor() {
        return descriptor;
    }

    public StoredDataResult getResult() throws InterruptedException {
        return queue.take();
    }

    private void reportResult(StoredDataResult res) {
        queue.add(res);
    }
    
    public void error() {
        reportResult(errorResult());
    }

    public void finish() {
        reportResult(finishResult());
    }
    
    abstract boolean setInfo(TypeInfo info);
    abstract boolean process(Block block);
    abstract StoredDataResult errorResult();
    abstract StoredDataResult finishResult();
}
