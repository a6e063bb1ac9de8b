/*
 * Clamps an int or float into [min, max]; if min exceeds max, min is returned.
 */
package utils;

public class MathUtils {
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
