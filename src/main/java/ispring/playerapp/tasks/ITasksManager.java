/*
 * Starts and cancels the background tasks for a content item and reports their results through
 * listener interfaces; progress is a whole percent, and onComplete separates success from failure.
 */
package ispring.playerapp.tasks;

import ispring.playerapp.data.ContentItem;

public interface ITasksManager {
	
	public interface IThumbnailTaskListener {
		void onComplete(boolean succeeded);
	}
	
	public interface IDownloadTaskListener {
		void onProgress(int progress);
		void onComplete(boolean succeeded);
	}
	
	public interface ICancelTasksListener {
		void onCancel();
	}

	void startDownloadThumbnailTask(ContentItem contentItem, IThumbnailTaskListener listener);	
	
	void startDownloadContentItemTask(ContentItem contentItem, IDownloadTaskListener listener);	
	void attachListenerToDownloadContentItemTask(ContentItem contentItem, IDownloadTaskListener listener);
	
	/**
	 * The first call cancels all of the item's tasks, the second only its file download.
	 */
	void cancelContentItemTasks(ContentItem contentItem, ICancelTasksListener listener);
	void cancelDownloadContentItemTask(ContentItem contentItem, ICancelTasksListener listener);
}
