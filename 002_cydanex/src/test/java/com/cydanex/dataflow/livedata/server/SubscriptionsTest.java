/*
 * Checks two subscription tables. The server table maps each descriptor to a set of objects that
 * share one handle, and it reports changes to every registered ISubscriptionInfo. The provider
 * table holds exactly one listener per descriptor. info builds an observer that appends "name
 * event tag count" to the shared heard list. heard drains that list, so each assertion sees only
 * the events since the previous check.
 */
package com.cydanex.dataflow.livedata.server;

import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SubscriptionsTest
{
    private final TypeDescriptor a = new TypeDescriptor(UUID.randomUUID(), 1);
    private final TypeDescriptor b = new TypeDescriptor(UUID.randomUUID(), 2);
    private final List<String> heard = new ArrayList<>();

    private ISubscriptionInfo info(String name)
    {
        return new ISubscriptionInfo()
        {
            public void someSubscriptions(TypeDescriptor d) { heard.add(name + " some " + tag(d)); }
            public void noSubscriptions(TypeDescriptor d) { heard.add(name + " no " + tag(d)); }
            public void addedSubscription(TypeDescriptor d, int count) { heard.add(name + " added " + tag(d) + count); }
            public void removedSubscription(TypeDescriptor d, int count) { heard.add(name + " removed " + tag(d) + count); }
        };
    }

    /**
     * Only a and b are ever used, so any descriptor other than a is tagged b.
     */
    private String tag(TypeDescriptor d)
    {
        return d.equals(a) ? "a" : "b";
    }

    /** What the infos heard since the last call. */
    private List<String> heard()
    {
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    void serverTableSharesHandlePerDescriptorAndTellsInfos() throws Exception
    {
        Subscriptions<String> subs = new Subscriptions<>();
        subs.addSubscriptionInfo(info("1"));
        // A second object for the same descriptor gets the same handle. The first add reports
        // "some" and then count 1, and the second reports count 2, so the count is the number of
        // objects after the change.
        int handle = subs.addObject(a, "x");
        assertEquals(handle, subs.addObject(a, "y"));
        assertEquals(List.of("1 some a", "1 added a1", "1 added a2"), heard());
        // Each descriptor has its own handle, and adding the same object to the same descriptor
        // again throws AlreadySet.
        assertNotEquals(handle, subs.addObject(b, "x"));
        assertThrows(Subscriptions.AlreadySet.class, () -> subs.addObject(a, "x"));
        assertEquals(Set.of("x", "y"), new HashSet<>(subs.getObjects(a).objects));
        // Drained here so the next check sees only what the late info hears.
        heard();

        // A late info hears of the subscriptions that already exist.
        subs.addSubscriptionInfo(info("2"));
        // Compared as a set because this assertion does not fix the order over descriptors.
        assertEquals(Set.of("2 some a", "2 some b"), new HashSet<>(heard()));

        subs.removeObject(a, "y");
        assertThrows(Subscriptions.NotSet.class, () -> subs.removeObject(a, "y"));
        // Every info hears the removal with the remaining count, in the order the infos were
        // added.
        assertEquals(List.of("1 removed a1", "2 removed a1"), heard());
        // removeAll takes x out of every descriptor. Each count falls to 0, so both entries
        // disappear and getObjects returns null, and every info hears "removed 0" followed by
        // "no".
        subs.removeAll("x");
        assertNull(subs.getObjects(a));
        assertNull(subs.getObjects(b));
        assertEquals(Set.of("1 removed a0", "2 removed a0", "1 no a", "2 no a",
                            "1 removed b0", "2 removed b0", "1 no b", "2 no b"), new HashSet<>(heard()));
    }

    @Test
    void providerTableHoldsOneListenerPerDescriptor() throws Exception
    {
        // The provider package's table has the same simple name, so it is written out in full.
        // Setting a second listener throws AlreadySet, clearing twice throws NotSet, and after one
        // clear the table is empty.
        com.cydanex.dataflow.livedata.provider.Subscriptions subs = new com.cydanex.dataflow.livedata.provider.Subscriptions();
        ILiveDataListener listener = data -> { };
        subs.setListener(a, listener);
        assertThrows(com.cydanex.dataflow.livedata.provider.Subscriptions.AlreadySet.class,
                     () -> subs.setListener(a, data -> { }));
        assertSame(listener, subs.getListener(a));
        subs.clearListener(a);
        assertThrows(com.cydanex.dataflow.livedata.provider.Subscriptions.NotSet.class, () -> subs.clearListener(a));
        assertTrue(subs.isEmpty());
    }
}
