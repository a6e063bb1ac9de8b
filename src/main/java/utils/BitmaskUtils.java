/*
 * Tests and sets bit flags in an int; a multi-bit flag counts as selected if any of its bits is
 * set.
 */
package utils;

public class BitmaskUtils {
    public static boolean isFlagSelected(int val, int flag) {
        return (val & flag) != 0;
    }

    public static int toggleFlag(int val, int flag, boolean selected) {
        return selected ? val | flag : val & ~flag;
    }
}
