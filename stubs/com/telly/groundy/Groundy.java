// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds and queues one task: Groundy.create(Task.class).arg(..).group(..).callback(..).queueUsing(ctx). */
public class Groundy {
	public static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";

	private final Class<? extends GroundyTask> m_taskClass;
	private final Bundle m_args = new Bundle();
	private final List<Object> m_callbacks = new ArrayList<Object>();
	private int m_groupId;

	private Groundy(Class<? extends GroundyTask> taskClass) {
		m_taskClass = taskClass;
	}

	public static Groundy create(Class<? extends GroundyTask> taskClass) {
		return new Groundy(taskClass);
	}

	public Groundy arg(String key, Parcelable value) {
		m_args.putParcelable(key, value);
		return this;
	}

	public Groundy group(int groupId) {
		m_groupId = groupId;
		return this;
	}

	/** Objects that receive the results through their generated proxies; nulls are ignored. */
	public Groundy callback(Object... callbacks) {
		Collections.addAll(m_callbacks, callbacks);
		return this;
	}

	/**
	 * Queues the task behind every task queued before it. The arguments are copied through a
	 * Parcel now, so the task works on its own copy, as if it had travelled in an Intent.
	 */
	public TaskHandler queueUsing(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		QueuedTask task = new QueuedTask(m_taskClass, m_groupId, copy(m_args), appContext);
		task.appendCallbacks(m_callbacks.toArray());
		GroundyService.queue(task);
		return task;
	}

	private Bundle copy(Bundle args) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(args);
			parcel.setDataPosition(0);
			return parcel.readBundle(m_taskClass.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
