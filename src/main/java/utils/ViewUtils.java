package utils;

import android.widget.ImageView;

public class ViewUtils {
    /**
     * Alpha runs from 0 (transparent) to 1 (opaque).
     */
    public static void setImageAlpha(ImageView view, float alpha) {
        view.setImageAlpha(Math.round(alpha * 255));
    }
}
