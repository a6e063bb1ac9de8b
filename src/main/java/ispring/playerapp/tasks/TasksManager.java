/*
 * Implements ITasksManager on the Groundy task library. Each plain listener is wrapped in a proxy
 * whose annotated methods Groundy calls for one task class. Every task is queued in a group
 * numbered by the content item's id, which is how the cancel methods find an item's tasks. The
 * proxies turn Groundy success and failure into onComplete(true) and onComplete(false) and pass
 * progress values straight through.
 */
package ispring.playerapp.tasks;

import android.content.Context;

import com.telly.groundy.Groundy;
import com.telly.groundy.GroundyManager;
import com.telly.groundy.GroundyService;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import ispring.playerapp.data.ContentItem;

public class TasksManager implements ITasksManager {
	
	/**
	 * No method is annotated for cancellation, so only success and failure reach the listener.
	 */
	public static class ThumbnailTaskListenerProxy {
		private final IThumbnailTaskListener m_listener;
		
		public ThumbnailTaskListenerProxy(IThumbnailTaskListener listener) {
			m_listener = listener;
		}

		@OnSuccess(DownloadThumbnailTask.class)
	    public void onSuccess() {
	    	m_listener.onComplete(true);
	    }
	    
	    @OnFailure(DownloadThumbnailTask.class)
	    public void onFailed() {
	    	m_listener.onComplete(false);    	
	    }    
	}
	
	public static class DownloadTaskListenerProxy {
		private final IDownloadTaskListener m_listener;
		
		public DownloadTaskListenerProxy(IDownloadTaskListener listener) {
			m_listener = listener;
		}

		@OnProgress(DownloadContentItemTask.class)
	    public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress) {
	    	m_listener.onProgress(progress);
	    }
		
		@OnSuccess(DownloadContentItemTask.class)
	    public void onSuccess() {
			m_listener.onComplete(true);
	    }
	    
	    @OnFailure(DownloadContentItemTask.class)
	    public void onFailed() {
	    	m_listener.onComplete(false);    	
	    }    
	}
	
	private final Context m_context;
	
	public TasksManager(Context context) {
		this.m_context = context;
	}
	
	@Override
	public void startDownloadThumbnailTask(ContentItem contentItem, IThumbnailTaskListener listener) {
		// A null listener queues the task with no callback at all.
		ThumbnailTaskListenerProxy proxy = listener == null ? null : new ThumbnailTaskListenerProxy(listener);
		startBaseContentItemTask(DownloadThumbnailTask.class, contentItem, proxy);
	}

	@Override
	public void startDownloadContentItemTask(ContentItem contentItem, IDownloadTaskListener listener) {
		DownloadTaskListenerProxy proxy = listener == null ? null : new DownloadTaskListenerProxy(listener);
		startBaseContentItemTask(DownloadContentItemTask.class, contentItem, proxy);
	}
	
	@Override
	public void attachListenerToDownloadContentItemTask(
			ContentItem contentItem, IDownloadTaskListener listener) {
		// The listener is wrapped without the null check used when starting a task, so it must not
		// be null here.
		DownloadTaskListenerProxy listenerProxy = new DownloadTaskListenerProxy(listener);
		GroundyManager.attachCallbacks(m_context, null, DownloadContentItemTask.class, listenerProxy);
	}
	
	/**
	 * The item travels as a parcelable argument that BaseContentItemTask.getContentItem reads
	 * back, and the group id lets both cancel methods address this item's tasks.
	 */
	private TaskHandler startBaseContentItemTask(Class<? extends BaseContentItemTask> task, 
			ContentItem contentItem, Object listener)
	{		
		Groundy taskBuilder = Groundy.create(task)
				.arg(BaseContentItemTask.ARG_CONTENT_ITEM, contentItem)
				.group(contentItem.getId());
		if(listener != null)
			taskBuilder.callback(listener);

		return taskBuilder.queueUsing(m_context);			
	}

	/**
	 * The listener is called once the cancel result comes back, however many tasks were actually
	 * cancelled; a null listener is allowed.
	 */
	@Override
	public void cancelContentItemTasks(ContentItem contentItem, final ICancelTasksListener listener) {
		GroundyManager.cancelTasksByGroup(m_context, contentItem.getId(), 
				new GroundyManager.CancelListener() {
					@Override
					public void onCancelResult(int groupId,
							GroundyService.CancelGroupResponse tasksCancelled) {
						if(listener != null) {
							listener.onCancel();
						}										
					}
		});
	}

	@Override
	public void cancelDownloadContentItemTask(ContentItem contentItem, final ICancelTasksListener listener) {
		// Limited to DownloadContentItemTask tasks, so a thumbnail task for the same item keeps
		// running.
		GroundyManager.cancelTasksByGroup(m_context, DownloadContentItemTask.class, contentItem.getId(), 
				new GroundyManager.CancelListener() {
					@Override
					public void onCancelResult(int groupId,
							GroundyService.CancelGroupResponse tasksCancelled) {
						if(listener != null) {
							listener.onCancel();
						}										
					}
		});
	}
}
