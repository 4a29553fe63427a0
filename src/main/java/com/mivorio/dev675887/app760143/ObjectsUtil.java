/*
 * Compares two references for equality when either may be null.
 */
package com.mivorio.dev675887.app760143;

/** Null-safe object helpers. */
public final class ObjectsUtil {
    private ObjectsUtil() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        // The a == b check covers two nulls and the same object without calling equals.
        return a == b || (a != null && a.equals(b));
    }
}
