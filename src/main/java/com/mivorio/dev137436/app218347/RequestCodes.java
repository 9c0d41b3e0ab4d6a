/*
 * Hands out distinct, increasing int codes shared across the process.
 */
package com.mivorio.dev137436.app218347;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras. The counter starts from the
 * clock, so a code is not reused from an earlier run, which would bring back its old extras.
 */
public class RequestCodes {
    /**
     * The cast keeps only the clock's low 32 bits, so the start can be negative; incrementAndGet
     * stops concurrent callers from getting the same code.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return counter.incrementAndGet();
    }
}
