/*
 * Parcelable handle to a submitted task: it exposes the task and group ids, cancels after a delay
 * with a listener, and adds, removes or clears attached callback objects.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Parcelable;

public interface TaskHandler extends Parcelable {

    public long getTaskId();

    public int getGroupId();

    public void cancel(Context context, int delay, GroundyManager.SingleCancelListener listener);

    public void appendCallbacks(Object... callbacks);

    public void removeCallbacks(Object... callbacks);

    public void clearCallbacks();
}
