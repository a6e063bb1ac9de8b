/*
 * Converts density-independent pixels to whole screen pixels with the context's display metrics,
 * rounding to nearest.
 */
package utils;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
