/*
 * Gives threads readable names so they can be told apart in thread dumps and logs; numbering
 * starts at 1 and is separate for each factory instance.
 */
package com.youzan.push.client.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread the prefix plus a running number, such as MessageClient_1.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * The atomic counter keeps numbers distinct when several threads ask for new threads at once.
     */
    private final AtomicInteger number = new AtomicInteger();

    private final String prefix;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Other settings follow plain new Thread, so daemon status and priority are taken from the
        // creating thread.
        return new Thread(runnable, prefix + number.incrementAndGet());
    }
}
