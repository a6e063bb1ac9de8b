/*
 * Turns offline mode on and off for content items. To enable, it marks the item as downloading in
 * the database on a background thread, then starts a download task on the UI thread. To disable,
 * it cancels a running download, clears both flags and deletes the downloaded files.
 * m_cancellingTasks holds the ids whose cancellation is still running. While an id is there,
 * enable requests are refused with false and repeated disable requests are skipped. init must be
 * called before use.
 */
package ispring.playerapp.content;

import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.tasks.ITasksManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class ContentDownloadManager implements IContentDownloadManager {
	
	/**
	 * Synchronized because ids are added on a background thread and removed from the cancellation
	 * callback.
	 */
	private final Set<Integer> m_cancellingTasks = Collections.synchronizedSet(new HashSet<Integer>());
	
	private ContentItemDao m_contentItemDao;
	private ITasksManager m_tasksManager;
	private IContentManager m_contentManager;
	
	public void init(DatabaseHelper dbHelper, ITasksManager tasksManager, IContentManager contentManager) {
		m_contentItemDao = dbHelper.getContentItemDaoQuietly();
		m_tasksManager = tasksManager;
		m_contentManager = contentManager;
	}
	
	@Override
	public boolean enableContentItemOfflineMode(ContentItem contentItem, IEnableOfflineModeListener listener) {
		boolean result = true;
		
		int contentItemId = contentItem.getId();
		// The only case that returns false: a cancellation for this item has not finished yet.
		if(m_cancellingTasks.contains(contentItemId)) {
			result = false;
		}
		else if(contentItem.isOffline()) {
			if(listener != null) {
				listener.onDownloadComplete();
			}
		}
		else if(contentItem.isDownloadingFiles()) {
			if(listener != null) {
				// A download is already running, so the listener is attached to that task instead
				// of starting a second one; without a listener nothing is done.
				DownloadTaskListener taskListener = new DownloadTaskListener(listener);
				m_tasksManager.attachListenerToDownloadContentItemTask(contentItem, taskListener);
			}
		}
		else {
			startContentItemDownloading(contentItem, listener);
		}
		
		return result;
	}

	@Background
	protected void startContentItemDownloading(ContentItem contentItem, IEnableOfflineModeListener listener) {
		// AndroidAnnotations runs this on a background thread. The row is saved as downloading and
		// not offline before the task is posted to the UI thread.
		updateContentItemState(contentItem, true, false);
		startContentItemDownloadTask(contentItem, listener);
	}

	@UiThread
	protected void startContentItemDownloadTask(ContentItem contentItem, IEnableOfflineModeListener listener) {
		DownloadTaskListener taskListener = listener != null ? new DownloadTaskListener(listener) : null;
		m_tasksManager.startDownloadContentItemTask(contentItem, taskListener);
	}

	@Override
	public boolean disableContentItemOfflineMode(ContentItem contentItem, IDisableOfflineModeListener listener) {
		if(contentItem.isOffline() || contentItem.isDownloadingFiles()) {
			int contentItemId = contentItem.getId();
			// While a cancellation is running, this call does nothing and its listener is never
			// notified.
			if(!m_cancellingTasks.contains(contentItemId)) {
				stopContentItemDownloading(contentItem, listener);
			}
		}
		else {
			if(listener != null) {
				listener.onOfflineDisabled();
			}
		}
		
		return true;
	}

	@Background
	protected void stopContentItemDownloading(final ContentItem contentItem, final IDisableOfflineModeListener listener) {
		final int contentItemId = contentItem.getId();
		if(contentItem.isDownloadingFiles()) {
			// The id is added before cancelling and removed only after the flags are reset and the
			// files are deleted, so requests made meanwhile see the cancellation.
			m_cancellingTasks.add(contentItemId);

			m_tasksManager.cancelDownloadContentItemTask(contentItem, new ITasksManager.ICancelTasksListener() {
				@Override
				public void onCancel() {
					updateContentItemState(contentItem, false, false);
					deleteDownloadedFiles(contentItem);
					m_cancellingTasks.remove(contentItemId);
					if(listener != null) {
						listener.onOfflineDisabled();
					}
				}
			});
		}
		else {
			// The item is already offline with no task running, so the flags and files are cleared
			// at once.
			updateContentItemState(contentItem, false, false);
			deleteDownloadedFiles(contentItem);
			if(listener != null) {
				listener.onOfflineDisabled();
			}
		}
	}
	
	private void updateContentItemState(ContentItem contentItem, boolean downloadingFiles, boolean offline) {
		contentItem.setDownloadingFiles(downloadingFiles);
		contentItem.setOffline(offline);
		try {
			// A SQLException is ignored, and the in-memory flags set above stay changed.
			m_contentItemDao.update(contentItem);
		} catch (SQLException e) {
		}
	}
	
	private void deleteDownloadedFiles(ContentItem contentItem) {
		m_contentManager.deleteContentItemDownloadedFiles(contentItem);
	}

}
