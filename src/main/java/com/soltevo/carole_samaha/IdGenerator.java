package com.soltevo.carole_samaha;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that no PendingIntent matches an earlier
 * one and takes over its extras.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Starts at 1 and counts per process, so the codes begin again after the process restarts.
        return last.incrementAndGet();
    }
}
