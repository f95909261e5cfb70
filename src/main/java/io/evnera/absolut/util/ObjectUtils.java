package io.evnera.absolut.util;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /**
     * True iff both are null or left equals right.
     */
    public static boolean equal(Object left, Object right) {
        boolean equal = false;

        if (left == null) {
            equal = (right == null);
        } else {
            // left's equals() decides, so an asymmetric equals can make the result depend on
            // argument order.
            equal = (right != null && left.equals(right));
        }

        return equal;
    }

    /**
     * Exact negation of equal() for every pair of inputs.
     */
    public static boolean notEqual(Object left, Object right) {
        boolean notEqual = true;

        if (left == null) {
            notEqual = (right != null);
        } else {
            notEqual = (right == null || !left.equals(right));
        }

        return notEqual;
    }

    /**
     * True iff string is null or empty.
     */
    public static boolean isEmpty(String string) {
        // Whitespace-only strings count as non-empty.
        return string == null || string.equals("");
    }
}
