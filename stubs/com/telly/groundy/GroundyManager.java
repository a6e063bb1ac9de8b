// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.content.Context;
import android.os.Handler;

/** Static access to queued and running tasks. The tasks are process-wide; the Context is not used. */
public final class GroundyManager {

	public interface CancelListener {
		/** Called on the main thread once no cancelled task of the group runs any more. */
		void onCancelResult(int groupId, GroundyService.CancelGroupResponse tasksCancelled);
	}

	public interface SingleCancelListener {
		/** result: GroundyService.NOT_EXECUTED, INTERRUPTED or COULD_NOT_CANCEL. */
		void onCancelResult(long taskId, int result);
	}

	private GroundyManager() {
	}

	/**
	 * Adds the callbacks to every queued or running, not cancelled task of that class. Results
	 * always reach the callbacks on the main thread; the handler is accepted and not used.
	 * Returns whether any task took them.
	 */
	public static boolean attachCallbacks(Context context, Handler handler,
			Class<? extends GroundyTask> taskClass, Object... callbacks) {
		return GroundyService.attachCallbacks(taskClass, callbacks);
	}

	/** Cancels every queued or running task of the group. */
	public static void cancelTasksByGroup(Context context, int groupId, CancelListener listener) {
		GroundyService.cancelGroup(null, groupId, listener);
	}

	/** Cancels the queued or running tasks of the group that are of that class. */
	public static void cancelTasksByGroup(Context context, Class<? extends GroundyTask> taskClass,
			int groupId, CancelListener listener) {
		GroundyService.cancelGroup(taskClass, groupId, listener);
	}
}
