/*
 * Serves stored-data queries by streaming blocks from a URL on one background worker. Callers
 * queue a Request in newtasks and block on its result; the worker drains the queue, opens the
 * stream and passes each block to the requests of its type until they report done. During the
 * first complete pass it also builds a per-type TypeInfo summary, and from EOF on this summary is
 * given to waiting and later requests, so many can finish without reading. The stream is reopened
 * while requests remain, and the worker exits when none are left.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.BlockHeader;
import com.cydanex.dataflow.storeddata.stream.BlockIO;
import com.cydanex.utils.IntIntervals;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderUrl extends AbstractStoreDataProvider {
    private static final Logger logger = Logger.getLogger(StoredDataProviderUrl.class);
        
    private class WorkerThread implements Runnable {
        private final List<Request> requests = new LinkedList<Request>();
        
        /**
         * With a summary the request may already be answerable; a type absent from the summary has
         * no data, so the request finishes at once.
         */
        private void addNewRequest(Request r) {
            if (hasAvailData) {
                final TypeInfo info = availData.get(r.getDescriptor());
                if (info == null || r.setInfo(info)) {
                    r.finish();
                    return;
                }
            }
            
            requests.add(r);
        }
        
        private boolean addWaitingRequests() {
            Request r;
            while ((r = newtasks.poll()) != null)
                addNewRequest(r);
                
            return !requests.isEmpty();
        }

        /**
         * This waits only when idle; if requests are pending it just drains the queue. Otherwise
         * it waits up to duration ms for a new task and returns false when none came, which closes
         * the stream.
         */
        private boolean addRequests(long duration) throws InterruptedException {
            final long stop = System.currentTimeMillis() + duration;
            while(requests.isEmpty()) {
                final long wait = stop - System.currentTimeMillis();
                if (wait <= 0)
                    break;
                final Request r = newtasks.poll(wait, TimeUnit.MILLISECONDS);
                if (r != null)
                    addNewRequest(r);
                else
                    return false;
            }
            
            return addWaitingRequests();
        }

        private void updateAvailData(Block block) {
            TypeDescriptor descriptor = block.getTypeDescriptor();
            TypeInfo info = availData.get(descriptor);
            if (info == null)
                availData.put(descriptor, info = new TypeInfo());
            info.addBlockInfo(block);
        }

        /**
         * Runs at EOF of the first full pass, so availData covers the whole stream; requests the
         * summary settles are finished and dropped, and the rest stay for the reopened stream.
         */
        private void setAvailData() {
            final Iterator<Request> iter = requests.iterator();
            while(iter.hasNext()) {
                final Request r = iter.next();
                final TypeInfo info = availData.get(r.getDescriptor());
                if (info == null || r.setInfo(info)) {
                    r.finish();
                    iter.remove();
                }
            }
            hasAvailData = true;
        }

        private void clearAvailData() {
            availData.clear();
        }

        private void readBlocks(DataInput in) throws Exception {
            try {
                while(true) {
                    final BlockHeader header = new BlockHeader(in);
                    // A null block counts as corruption and ends the worker through the error path
                    // in run.
                    final Block block = BlockIO.readBlock(in, header, true);
                    if (block == null)
                        throw new Exception("Corrupt data");
                    
                    // Stopping mid-stream leaves the summary partial, so it is discarded unless
                    // the pass that built it had already completed.
                    if (!addRequests(1000)) {
                        if (!hasAvailData)
                            clearAvailData();
                        return;
                    }
                    
                    // The summary is built only before the first EOF; adding blocks on later
                    // passes would count them twice.
                    if (!hasAvailData)
                        updateAvailData(block);
                    
                    final Iterator<Request> iter = requests.iterator();
                    while(iter.hasNext()) {
                        final Request r = iter.next();
                        if (r.getDescriptor().equals(block.getTypeDescriptor()) &&
                            r.process(block)) {
                            r.finish();
                            iter.remove();
                        }
                    }
                }
            } catch (EOFException ex) {
                if (!hasAvailData)
                    setAvailData();
            }
        }
        
        @Override
        public void run() {
            logger.debug("BEGIN worker thread");
            try {
                while (true) {
                    // Draining and clearing workerRunning happen under the lock newRequestHelper
                    // holds while adding, so a new task is either picked up here or sees
                    // workerRunning false and starts a new worker.
                    synchronized (newtasks) {
                        if (!addWaitingRequests()) {
                            workerRunning = false;
                            break;
                        }
                    }

                    // Each pass reads the URL from the start, so requests still open after EOF see
                    // the blocks they missed.
                    while (!requests.isEmpty()) {
                        logger.debug("Opening " + url);
                        final DataInputStream is = new DataInputStream(
                           new BufferedInputStream(url.openStream()));
                        opens.incrementAndGet();
                        try {
                            readBlocks(is);
                        } finally {
                            logger.debug("Closing " + url);
                            is.close();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in opening or reading drops the summary and fails every pending and
                // queued request, and clearing workerRunning lets a later call start a fresh
                // worker.
                logger.warn("Reporting error to " + requests.size() + " requests", ex);
                hasAvailData = false;
                availData.clear();
                synchronized (newtasks) {
                    addWaitingRequests();
                    for (Request r: requests)
                        r.error();
                    workerRunning = false;
                }
            }
            logger.debug("END worker thread");
        }
    }

    private final BlockingQueue<Request> newtasks =
            new LinkedBlockingQueue<Request>();
    private final URL url;
    private final Map<TypeDescriptor, TypeInfo> availData =
            new HashMap<TypeDescriptor, TypeInfo>();
    private final AtomicInteger opens = new AtomicInteger();
    private boolean hasAvailData = false;
    private boolean workerRunning = false;

    public StoredDataProviderUrl(URL url) {
        this.url = url;
    }

    private StoredDataResult newRequestHelper(Request req) {
        try {
            synchronized (newtasks) {
            	newtasks.add(req);
                if (!workerRunning) {
                    workerRunning = true;
                    new Thread(new WorkerThread(), "sdp-url").start();
                }
            }
            // Blocks the caller until the worker reports; an interruption while waiting yields the
            // request's error result.
            return req.getResult();
        } catch (Exception ex) {
            return req.errorResult();
        }
    }
    
    private StoredDataResult newRequest(Request req) {
        logger.debug("Begin " + req);
        final StoredDataResult res = newRequestHelper(req);
        logger.debug("End " + req);
        return res;
    }

    public String getIdentifier() { return url.toString(); }

    public String getRequestStatus(boolean reset) {
        // opens counts stream openings; with reset, the count is returned and set back to zero.
        return url.toString() + " " + (reset ? opens.getAndSet(0) : opens.get());
    }

    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor,
            long fromTime, long toTime) {
        return (SequenceNumberResult) newRequest(
            new FirstLastRequest(descriptor, fromTime, toTime));
    }

    public SequenceDataResult getSequenceData(TypeDescriptor descriptor,
            IntIntervals intervals, int fetch_limit) {
    	// An empty request is answered without starting the worker.
    	if (intervals.isEmpty())
    		return new SequenceDataResult(StoredDataResult.Code.Done);
        return (SequenceDataResult) newRequest(
            new SequenceRequest(descriptor, intervals, fetch_limit));
    }

    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        return (LatestDataResult) newRequest(
            new LatestRequest(descriptor));
    }
}
