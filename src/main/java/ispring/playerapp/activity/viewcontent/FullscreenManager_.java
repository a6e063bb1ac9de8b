/*
 * Subclass of FullscreenManager that stores a Context. getInstance_ builds a new instance on every
 * call, and init_ is empty, so rebind only replaces the stored context.
 */
package ispring.playerapp.activity.viewcontent;

import android.content.Context;

public final class FullscreenManager_
    extends FullscreenManager
{

    private Context context_;

    private FullscreenManager_(Context context) {
        context_ = context;
        init_();
    }

    public static FullscreenManager_ getInstance_(Context context) {
        return new FullscreenManager_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
