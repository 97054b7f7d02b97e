package com.bravenix.baby.shark.tigabelascorp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique ids, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
