package com.gallavio.util.bus;

import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application message bus. Handlers register for a message class; a sent
 * message is delivered to every handler registered for its class or for one of
 * its superclasses. A handler whose runOnSeparateThread() is true gets the
 * message on a new thread, the others get it on the sender's thread before
 * sendMessage returns. Handlers may register and unregister while a message
 * is being delivered; the change applies to the next messages. What a handler
 * hands to runAfterDelivery runs once the message has reached every handler.
 */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    /**
     * Created lazily under the class lock. The constructor is protected, so getInstance() gives
     * the shared bus.
     */
    private static Bus instance = null;

    /**
     * One registration of a handler for a message class.
     */
    private static class Registration {
        final Class messageClass;
        final BusMessageHandler handler;

        Registration(Class messageClass, BusMessageHandler handler) {
            this.messageClass = messageClass;
            this.handler = handler;
        }
    }

    /**
     * Copy-on-write: sendMessage iterates a snapshot without locking. This lets handlers register
     * and unregister during delivery.
     */
    private final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<Registration>();
    /** The actions to run after the message being delivered on this thread, if any. */
    private final ThreadLocal<List<Runnable>> afterDelivery = new ThreadLocal<List<Runnable>>();

    protected Bus() {
    }

    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    /**
     * Registers the handler for the messages of the given class and its
     * subclasses. Registering the same pair again has no effect.
     */
    public synchronized void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        // Synchronized so the duplicate check and the add happen as one step. Pairs are compared
        // by identity, not equals().
        for (Registration r : registrations) {
            if (r.messageClass == messageClass && r.handler == handler) {
                return;
            }
        }
        registrations.add(new Registration(messageClass, handler));
    }

    public synchronized void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        for (Registration r : registrations) {
            if (r.messageClass == messageClass && r.handler == handler) {
                // Removing inside the loop is allowed because the iterator walks a snapshot.
                // Registration has no equals(), so remove() takes this very entry.
                registrations.remove(r);
                return;
            }
        }
    }

    /**
     * Delivers the message to every matching handler. A handler registered for
     * several matching classes gets the message once.
     */
    public void sendMessage(final BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending message " + message);
        }
        // Targets are fixed before delivery, in registration order. A handler matched through
        // several classes is listed once.
        List<BusMessageHandler> targets = new ArrayList<BusMessageHandler>();
        for (Registration r : registrations) {
            if (r.messageClass.isInstance(message) && !containsHandler(targets, r.handler)) {
                targets.add(r.handler);
            }
        }
        // A send made from inside a handler gets its own list; the outer list is restored
        // afterwards.
        List<Runnable> outer = afterDelivery.get();
        List<Runnable> after = new ArrayList<Runnable>();
        // Set before delivery, so handlers on this thread that call runAfterDelivery queue their
        // actions.
        afterDelivery.set(after);
        try {
            for (final BusMessageHandler handler : targets) {
                if (handler.runOnSeparateThread()) {
                    // This handler may still be running when sendMessage returns. On its thread
                    // there is no list, so runAfterDelivery runs the action at once.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deliver(handler, message);
                        }
                    }, "Bus-" + message.getClass().getSimpleName());
                    t.start();
                } else {
                    deliver(handler, message);
                }
            }
        } finally {
            // Restored even if a handler throws an Error, which deliver() does not catch.
            afterDelivery.set(outer);
        }
        // Runs after the restore, so an action that sends a message or calls runAfterDelivery acts
        // in the outer context. An exception from an action reaches the sender and skips the
        // remaining actions.
        for (Runnable action : after) {
            action.run();
        }
    }

    /**
     * Runs the action once the message that the bus is delivering on this thread has reached
     * every handler (e.g. a handler's answer that the others must see after that message), at
     * once when none is.
     */
    public void runAfterDelivery(Runnable action) {
        List<Runnable> after = afterDelivery.get();
        // Null when this thread is not inside sendMessage.
        if (after == null) {
            action.run();
        } else {
            after.add(action);
        }
    }

    private static boolean containsHandler(List<BusMessageHandler> handlers, BusMessageHandler handler) {
        for (BusMessageHandler h : handlers) {
            if (h == handler) {
                return true;
            }
        }
        return false;
    }

    private void deliver(BusMessageHandler handler, BusMessage message) {
        try {
            // A failing handler is logged, and the others still receive the message.
            handler.receiveMessage(message);
        } catch (Exception t) {
            Log.error(TAG_LOG, "Handler " + handler + " failed on message " + message, t);
        }
    }
}
