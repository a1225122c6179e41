/*
 * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
 */
package net.tornetro.sdk.utils;

public class ObjectEquality {

    public static boolean safeEquals(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }
}
