// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import com.telly.groundy.annotations.OnProgress;

/**
 * A background job. A new instance is made (public no-argument constructor) for every queued
 * task and run on the shared task thread.
 */
public abstract class GroundyTask {
	private QueuedTask m_queuedTask;

	final void attach(QueuedTask queuedTask) {
		m_queuedTask = queuedTask;
	}

	/** Runs off the main thread; null or an exception counts as failure. */
	protected abstract TaskResult doInBackground();

	/** A copy of the arguments given to Groundy.arg(). */
	public Bundle getArgs() {
		return m_queuedTask.m_args;
	}

	/** The application context of the queueUsing() call. */
	public Context getContext() {
		return m_queuedTask.m_context;
	}

	/** True once the task (or its group) has been cancelled; its result is then dropped. */
	public boolean isQuitting() {
		return m_queuedTask.m_cancelled;
	}

	protected TaskResult succeeded() {
		return new TaskResult(TaskResult.Type.SUCCESS);
	}

	protected TaskResult failed() {
		return new TaskResult(TaskResult.Type.FAILURE);
	}

	protected TaskResult cancelled() {
		return new TaskResult(TaskResult.Type.CANCELLED);
	}

	protected TaskResult boolToResult(boolean success) {
		return success ? succeeded() : failed();
	}

	/** Sends the progress to the OnProgress callbacks under Groundy.KEY_PROGRESS. */
	protected void updateProgress(int progress) {
		Bundle data = new Bundle();
		data.putInt(Groundy.KEY_PROGRESS, progress);
		GroundyService.deliver(m_queuedTask, OnProgress.class, data);
	}
}
