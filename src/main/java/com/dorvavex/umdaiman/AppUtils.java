/*
 * Hands out request codes from a process-wide atomic counter, so concurrent callers get distinct
 * values starting at 1.
 */
package com.dorvavex.umdaiman;

import java.util.concurrent.atomic.AtomicInteger;

final class AppUtils {
    private static final AtomicInteger requestCode = new AtomicInteger();

    private AppUtils() {
    }

    /**
     * Returns a request code that no earlier call in this process returned.
     */
    static int nextRequestCode() {
        return requestCode.incrementAndGet();
    }
}
