/*
 * Static reconnect coordination shared by every connector: a flag marks that a reconnect is
 * wanted, and one background thread checks it once a minute and, if set, calls connect() again on
 * the last registered client. Handlers and failed starts set the flag through reconnect(); a newly
 * registered channel or a client close() clears it through unReconnect(). Nothing reconnects until
 * startReconnectListener has run once and setClient has supplied a client.
 */
package com.youzan.push.client.remoting;

import com.youzan.push.client.MessageClient;
import com.youzan.push.client.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorState {

    private static final Logger log = LoggerFactory.getLogger(ConnectorState.class);

    private static final long DEFAULT_RECONNECT_PEROID = 1 * 60 * 1000L;

    private static AtomicBoolean isReconnect = new AtomicBoolean(false);
    /**
     * The client that connected last; a reconnect connects it again, so its close() reaches the
     * new connection.
     */
    private static volatile MessageClient client;

    private static ExecutorService executor = Executors.newFixedThreadPool(1, new NamedThreadFactory("Client_Reconnect_"));

    /**
     * Leaves the flag true: from false, the first compareAndSet succeeds and the loop tries again,
     * the second fails and the loop ends; from true it ends at once. The return value is the flag
     * as read afterwards.
     */
    public static boolean reconnect() {
        while (isReconnect.compareAndSet(false, true)) ;
        return isReconnect.get();
    }

    public static boolean unReconnect() {
        while (isReconnect.compareAndSet(true, false)) ;
        return isReconnect.get();
    }

    public static void setClient(MessageClient messageClient) {
        client = messageClient;
    }

    public static boolean isReconnect() {
        return isReconnect.get();
    }

    /**
     * getAndSet claims the flag so only one caller runs connect(); a failed connect sets it again,
     * so the listener retries a minute later.
     */
    public static void doReconnect() {
        log.info("reconnect...{}", isReconnect());
        if (isReconnect.getAndSet(false)) {
            try {
                client.connect();
                log.info("reconnect success");
            } catch (Exception e) {
                reconnect();
            }
        }
    }

    public static void startReconnectListener() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    try {
                        Thread.sleep(DEFAULT_RECONNECT_PEROID);
                        log.info("reconnect task. {}", isReconnect());
                        if (isReconnect()) {
                            doReconnect();
                        }
                    } catch (Exception e) {
                        log.error("reconnect goes wrong at:{}", e);
                    }
                }
            }
        });
    }
}
