/*
 * Wires a live data provider to a live data server. start registers a connection listener on the
 * provider and a subscription callback on the server. When the server reports that a type
 * descriptor has subscribers, the bridge subscribes to the provider for that descriptor and
 * forwards each data block to the server under it. When the server reports that none are left, the
 * bridge unsubscribes. Connection changes from the provider reach the server as a true or false
 * status.
 */
package com.cydanex.dataflow.livedata;

import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.server.ILiveDataServer;
import com.cydanex.dataflow.livedata.server.ISubscriptionInfo;
import com.cydanex.dataflow.protocol.TypeDescriptor;

/** A glue class that connects an ILiveDataProvider to an ILiveDataServer.
 */
public class LiveDataBridge
{

    public LiveDataBridge(ILiveDataProvider provider, ILiveDataServer server)
    {
        this.provider = provider;
        this.server = server;
    }

    /**
     * Neither listener is registered until start runs, so before that no subscription or
     * connection change passes between provider and server.
     */
    public void start()
    {
        provider.addConnectionListener(conList);
        server.addSubscriptionInfo(subInfo);
    }

    private final ILiveDataProvider provider;
    private final ILiveDataServer server;

    private final ISubscriptionInfo subInfo = new ISubscriptionInfo()
    {
        @Override
        public void someSubscriptions(final TypeDescriptor d)
        {
            // The listener captures d, so every block the provider delivers is sent out under the
            // descriptor it was subscribed with.
            provider.subscribe(d, new ILiveDataListener()
            {
                @Override
                public void liveData(byte[] data)
                {
                    server.send(d, data);
                }
            });
        }
        @Override
        public void noSubscriptions(TypeDescriptor d)
        {
            provider.unsubscribe(d);
        }

        // Per-subscriber counts are ignored; only the switches to some and to no subscriptions
        // drive the provider.
        @Override
        public void addedSubscription(TypeDescriptor d, int totalCount) {  }
        @Override
        public void removedSubscription(TypeDescriptor d, int totalCount) { }
    };

    private final IConnectionListener conList = new IConnectionListener()
    {

        @Override
        public void connected()
        {
            server.setConnectionStatus(true);
        }

        @Override
        public void disconnected()
        {
            server.setConnectionStatus(false);
        }

        @Override
        public void connectError(String msg)
        {
        }
    };

}
