// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.os.Bundle;

/** What GroundyTask.doInBackground returns: its outcome and the data handed to the callbacks. */
public class TaskResult {
	public enum Type { SUCCESS, FAILURE, CANCELLED }

	private final Type m_type;
	private final Bundle m_data = new Bundle();

	public TaskResult(Type type) {
		m_type = type;
	}

	public Type getType() {
		return m_type;
	}

	/** Delivered to OnSuccess / OnFailure callbacks; never null. */
	public Bundle getResultData() {
		return m_data;
	}
}
