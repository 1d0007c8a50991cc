/*
 * Tests Bus dispatch on private Bus instances rather than the shared getInstance(). A message
 * reaches handlers registered for its own class or any superclass, a handler registered more than
 * once gets it only once, and a handler that asks for a separate thread runs off the sender's
 * thread and still gets the message when another handler throws.
 */
package com.gallavio.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BusTest {

    static class ParentMessage extends BusMessage {
    }

    /**
     * ChildMessage is a ParentMessage, which is a BusMessage; OtherMessage is a sibling branch
     * that must not match ParentMessage.
     */
    static class ChildMessage extends ParentMessage {
    }

    static class OtherMessage extends BusMessage {
    }

    /**
     * Records each message and the thread it arrived on; the copy-on-write lists and the latch let
     * the test read safely what a separate thread wrote.
     */
    static class Recorder implements BusMessageHandler {
        final boolean separate;
        final List<BusMessage> received = new CopyOnWriteArrayList<BusMessage>();
        final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        final CountDownLatch latch = new CountDownLatch(1);

        Recorder(boolean separate) {
            this.separate = separate;
        }

        public void receiveMessage(BusMessage message) {
            received.add(message);
            threads.add(Thread.currentThread());
            latch.countDown();
        }

        public boolean runOnSeparateThread() {
            return separate;
        }
    }

    @Test
    public void deliversToHandlersOfTheClassAndItsSuperclassesOnce() {
        Bus bus = new Bus();
        Recorder parent = new Recorder(false);
        Recorder other = new Recorder(false);
        bus.registerMessageHandler(ParentMessage.class, parent);
        // The duplicate registration and the one under BusMessage both match a ChildMessage, yet
        // it must arrive once.
        bus.registerMessageHandler(ParentMessage.class, parent);
        bus.registerMessageHandler(BusMessage.class, parent);
        bus.registerMessageHandler(OtherMessage.class, other);

        ChildMessage child = new ChildMessage();
        bus.sendMessage(child);

        assertEquals(1, parent.received.size());
        assertSame(child, parent.received.get(0));
        // A handler that returns false is called on the sender's thread, so the message is
        // recorded before sendMessage returns.
        assertSame(Thread.currentThread(), parent.threads.get(0));
        assertTrue(other.received.isEmpty());

        bus.unregisterMessageHandler(ParentMessage.class, parent);
        bus.unregisterMessageHandler(BusMessage.class, parent);
        bus.sendMessage(new ChildMessage());
        // With both registrations removed the second message is not delivered and the count stays
        // 1.
        assertEquals(1, parent.received.size());
    }

    @Test
    public void separateThreadHandlerRunsOffTheSenderAndFailuresDoNotStopDelivery() throws Exception {
        Bus bus = new Bus();
        bus.registerMessageHandler(BusMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                // The exception is thrown on the sending thread; sendMessage must not pass it on,
                // or the test fails here.
                throw new IllegalStateException("handler failure");
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        Recorder async = new Recorder(true);
        bus.registerMessageHandler(BusMessage.class, async);

        bus.sendMessage(new OtherMessage());

        // Waits up to 5 seconds, since the separate thread may run after sendMessage returns.
        assertTrue(async.latch.await(5, TimeUnit.SECONDS));
        // The message was handled on a thread other than the one that sent it.
        assertNotSame(Thread.currentThread(), async.threads.get(0));
    }
}
