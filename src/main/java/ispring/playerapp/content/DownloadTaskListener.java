/*
 * Turns download task callbacks into offline-mode callbacks. Progress is passed on unchanged, and
 * the success flag picks between complete and failed. The wrapped listener is called without a
 * null check.
 */
package ispring.playerapp.content;

import ispring.playerapp.tasks.ITasksManager;

class DownloadTaskListener implements ITasksManager.IDownloadTaskListener {
	
	private final IContentDownloadManager.IEnableOfflineModeListener m_listener;
	
	public DownloadTaskListener(IContentDownloadManager.IEnableOfflineModeListener listener) {
		m_listener = listener;
	}
	
	@Override
	public void onProgress(int progress) {
		m_listener.onDownloadProgress(progress);
	}
	
	@Override
	public void onComplete(boolean success) {
		if (success) {
			m_listener.onDownloadComplete();
		} else {
			m_listener.onDownloadFailed();
		}
	}
	
}
