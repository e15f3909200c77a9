/*
 * Identical references, including two nulls, match; otherwise the first argument's equals decides.
 */
package com.mirator.ThahaAlJunayd;

/**
 * Null-safe equality.
 */
public final class EqualsHelper {

    private EqualsHelper() {
    }

    static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
