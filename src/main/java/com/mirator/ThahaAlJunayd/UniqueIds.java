package com.mirator.ThahaAlJunayd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide increasing ids, e.g. for PendingIntent request codes.
 */
public final class UniqueIds {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
