/*
 * Equality that accepts nulls: two nulls are equal, and otherwise a.equals(b) decides.
 */
package com.dorvavex.umdaiman;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
