// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** One queued task; the TaskHandler that queueUsing() returns. */
final class QueuedTask implements TaskHandler {
	private static final AtomicLong s_nextId = new AtomicLong(1);

	final long m_id = s_nextId.getAndIncrement();
	final Class<? extends GroundyTask> m_taskClass;
	final int m_groupId;
	final Bundle m_args;
	final Context m_context;
	final List<Object> m_callbacks = new CopyOnWriteArrayList<Object>();
	volatile boolean m_cancelled;
	/** Guarded by GroundyService's lock. */
	boolean m_running;

	QueuedTask(Class<? extends GroundyTask> taskClass, int groupId, Bundle args, Context context) {
		m_taskClass = taskClass;
		m_groupId = groupId;
		m_args = args;
		m_context = context;
	}

	@Override
	public long getTaskId() {
		return m_id;
	}

	@Override
	public int getGroupId() {
		return m_groupId;
	}

	/** Cancels this task after delay ms; the listener hears on the main thread once it has stopped. */
	@Override
	public void cancel(Context context, int delay, final GroundyManager.SingleCancelListener listener) {
		Runnable cancel = new Runnable() {
			@Override
			public void run() {
				GroundyService.cancelTask(QueuedTask.this, listener);
			}
		};
		if (delay > 0)
			new Handler(Looper.getMainLooper()).postDelayed(cancel, delay);
		else
			cancel.run();
	}

	@Override
	public void appendCallbacks(Object... callbacks) {
		for (Object callback : callbacks) {
			if (callback != null)
				m_callbacks.add(callback);
		}
	}

	@Override
	public void removeCallbacks(Object... callbacks) {
		m_callbacks.removeAll(Arrays.asList(callbacks));
	}

	@Override
	public void clearCallbacks() {
		m_callbacks.clear();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(m_id);
	}
}
