// Small stand-in for the task library, served only as 0.8, without this API. Written from the
// app's own calls (ispring.playerapp.tasks, the generated proxies); only the members it uses.
package com.telly.groundy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the tasks: one process-wide background thread takes them one after another; results and
 * cancel notices are posted to the main thread.
 */
public final class GroundyService {
	private static final String TAG = "GroundyService";

	/** SingleCancelListener results. */
	public static final int COULD_NOT_CANCEL = 0, NOT_EXECUTED = 1, INTERRUPTED = 2;

	/** Ids of the cancelled tasks: those that never ran and those that were running. */
	public static class CancelGroupResponse {
		private final List<Long> m_notExecuted = new ArrayList<Long>();
		private final List<Long> m_interrupted = new ArrayList<Long>();

		public List<Long> getNotExecutedTasks() {
			return m_notExecuted;
		}

		public List<Long> getInterruptedTasks() {
			return m_interrupted;
		}
	}

	private static final Object s_lock = new Object();
	/** Queued and running tasks; guarded by s_lock like s_waiters. */
	private static final List<QueuedTask> s_tasks = new ArrayList<QueuedTask>();
	/** Cancel notices waiting for their cancelled running tasks to return. */
	private static final Map<Runnable, Set<QueuedTask>> s_waiters = new LinkedHashMap<Runnable, Set<QueuedTask>>();
	private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "groundy-tasks");
			thread.setDaemon(true);
			return thread;
		}
	});

	private GroundyService() {
	}

	static void queue(final QueuedTask task) {
		synchronized (s_lock) {
			s_tasks.add(task);
		}
		s_executor.execute(new Runnable() {
			@Override
			public void run() {
				execute(task);
			}
		});
	}

	private static void execute(QueuedTask task) {
		synchronized (s_lock) {
			if (task.m_cancelled)
				return; // cancelled while queued, already unregistered
			task.m_running = true;
		}
		TaskResult result = null;
		boolean cancelled;
		try {
			GroundyTask instance = task.m_taskClass.getDeclaredConstructor().newInstance();
			instance.attach(task);
			result = instance.doInBackground();
		} catch (Exception e) {
			Log.e(TAG, "task " + task.m_taskClass.getName() + " failed", e);
		} finally {
			synchronized (s_lock) {
				task.m_running = false;
				s_tasks.remove(task);
				cancelled = task.m_cancelled;
				for (Iterator<Map.Entry<Runnable, Set<QueuedTask>>> it = s_waiters.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Runnable, Set<QueuedTask>> waiter = it.next();
					if (waiter.getValue().remove(task) && waiter.getValue().isEmpty()) {
						it.remove();
						postToMain(waiter.getKey());
					}
				}
			}
		}
		if (cancelled || (result != null && result.getType() == TaskResult.Type.CANCELLED))
			return;
		if (result == null)
			result = new TaskResult(TaskResult.Type.FAILURE);
		deliver(task, result.getType() == TaskResult.Type.SUCCESS ? OnSuccess.class : OnFailure.class,
				result.getResultData());
	}

	/** Posts the data to each callback's generated proxy on the main thread. */
	static void deliver(final QueuedTask task, final Class<? extends Annotation> annotation, final Bundle data) {
		for (final Object callback : task.m_callbacks) {
			final ResultProxy proxy = findProxy(callback, task.m_taskClass);
			if (proxy == null)
				continue;
			postToMain(new Runnable() {
				@Override
				public void run() {
					// progress posted just before a cancel is dropped
					if (annotation != OnProgress.class || !task.m_cancelled)
						proxy.apply(callback, annotation, data);
				}
			});
		}
	}

	/** generated.<callback's simple name>$<task class name, dots as $>$Proxy, or null if none. */
	private static ResultProxy findProxy(Object callback, Class<? extends GroundyTask> taskClass) {
		String name = "com.telly.groundy.generated." + callback.getClass().getSimpleName()
				+ "$" + taskClass.getName().replace('.', '$') + "$Proxy";
		try {
			return (ResultProxy) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.e(TAG, "cannot use " + name, e);
			return null;
		}
	}

	static boolean attachCallbacks(Class<? extends GroundyTask> taskClass, Object... callbacks) {
		boolean attached = false;
		synchronized (s_lock) {
			for (QueuedTask task : s_tasks) {
				if (task.m_taskClass == taskClass && !task.m_cancelled) {
					task.appendCallbacks(callbacks);
					attached = true;
				}
			}
		}
		return attached;
	}

	/** taskClass null means any class. */
	static void cancelGroup(Class<? extends GroundyTask> taskClass, final int groupId,
			final GroundyManager.CancelListener listener) {
		final CancelGroupResponse response = new CancelGroupResponse();
		synchronized (s_lock) {
			List<QueuedTask> matching = new ArrayList<QueuedTask>();
			for (QueuedTask task : s_tasks) {
				if (task.m_groupId == groupId && (taskClass == null || task.m_taskClass == taskClass))
					matching.add(task);
			}
			cancel(matching, response, new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onCancelResult(groupId, response);
				}
			});
		}
	}

	static void cancelTask(final QueuedTask task, final GroundyManager.SingleCancelListener listener) {
		final CancelGroupResponse response = new CancelGroupResponse();
		synchronized (s_lock) {
			final boolean known = s_tasks.contains(task);
			cancel(known ? Collections.singletonList(task) : new ArrayList<QueuedTask>(), response,
					new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onCancelResult(task.m_id, !known ? COULD_NOT_CANCEL
								: response.getInterruptedTasks().isEmpty() ? NOT_EXECUTED : INTERRUPTED);
				}
			});
		}
	}

	/**
	 * Caller holds s_lock. Queued tasks are dropped and never run; running ones are flagged
	 * (isQuitting) and onStopped is posted once the last of them has returned.
	 */
	private static void cancel(List<QueuedTask> tasks, CancelGroupResponse response, Runnable onStopped) {
		Set<QueuedTask> running = new HashSet<QueuedTask>();
		for (QueuedTask task : tasks) {
			task.m_cancelled = true;
			if (task.m_running) {
				running.add(task);
				response.m_interrupted.add(task.m_id);
			} else {
				s_tasks.remove(task);
				response.m_notExecuted.add(task.m_id);
			}
		}
		if (running.isEmpty())
			postToMain(onStopped);
		else
			s_waiters.put(onStopped, running);
	}

	private static void postToMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
