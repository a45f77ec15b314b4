package com.soltevo.jalil_palermo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that no two PendingIntents of the app share one.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
