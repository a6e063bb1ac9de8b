/*
 * Subclass of FullscreenScaleOutPainter that stores a Context. getInstance_ builds a new instance
 * on every call, and init_ is empty, so rebind only swaps the context.
 */
package ispring.playerapp.activity.viewcontent;

import android.content.Context;

public final class FullscreenScaleOutPainter_
    extends FullscreenScaleOutPainter
{

    private Context context_;

    private FullscreenScaleOutPainter_(Context context) {
        context_ = context;
        init_();
    }

    public static FullscreenScaleOutPainter_ getInstance_(Context context) {
        return new FullscreenScaleOutPainter_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
