package com.rennono.LoveBirdSounds;

/**
 * Null-safe equality.
 */
public final class EqualsUtils {
    private EqualsUtils() {
    }

    /**
     * @return true when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
