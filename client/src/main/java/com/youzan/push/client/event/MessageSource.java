/*
 * Keeps one static listener list for the whole JVM and calls every listener in turn, on the thread
 * that calls notifyEvent.
 */
package com.youzan.push.client.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared by every client in the JVM: hands each event to all registered listeners.
 */
public class MessageSource {

    /**
     * Copy-on-write lets notifyEvent loop while another thread adds a listener; each loop sees the
     * list as it was when the loop began.
     */
    private static final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(MessageListener listener) {
        // Nothing here removes a listener, and adding the same one twice makes it receive every
        // event twice.
        listeners.add(listener);
    }

    public static void notifyEvent(MessageEvent event) {
        for (MessageListener listener : listeners) {
            // An exception thrown by one listener ends the loop, so listeners after it miss that
            // event.
            listener.handleEvent(event);
        }
    }
}
