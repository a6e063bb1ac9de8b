/*
 * Downloads every file of a content item for offline use as a background task. It holds a partial
 * wake lock, fetches the item's metadata, then downloads each listed file from the item's base URL
 * into the content manager's location. Files already on disk are skipped, and overall percent is
 * reported through a DownloadHandler. Success or failure is written back to the item in the
 * database, while a cancelled run returns without touching it. Cancellation is checked between
 * files and during them by throwing CanceledDownloadException out of the progress callbacks.
 */
package ispring.playerapp.tasks;

import android.content.Context;
import android.os.PowerManager;

import com.telly.groundy.TaskResult;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.ContentItemMeta;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.httpclient.util.URIUtil;

import utils.MathUtils;
import utils.NetUtils;

public class DownloadContentItemTask extends BaseContentItemTask {
	
	/**
	 * Unchecked, so the listener callbacks can throw it without declaring it.
	 */
	private static class CanceledDownloadException extends RuntimeException {		
	}
	
	@Override
	protected TaskResult doInBackground() {
		// The lock keeps the CPU running while the screen is off; releasing it in finally lets it
		// go on every exit, exceptions included.
		PowerManager pm = (PowerManager) getContextEx().getSystemService(
				Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				"downloadContentItem");
		wakeLock.acquire();
		try {
			return downloadContentItem();
		} finally {
			wakeLock.release();
		}
	}
	
	private TaskResult downloadContentItem() {
		ContentItem contentItem = getContentItem();
		
		// download meta
		String baseUrl = contentItem.getBaseUrl();
		IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
		ContentItemMeta meta = contentManager.downloadContentItemMeta(baseUrl);
		
		final TaskResult result;
		// Checked after the metadata fetch, so a cancel during that fetch ends the task with the
		// item left as it was.
		if(isQuitting()) {
			// is quitting
			result = cancelled();
		}
		else if(meta == null) {
			updateDownloadingState(contentItem, false);
			result = failed();
		}
		else {			
			// download all content item files
			DownloadHandler downloadHandler = new DownloadHandler(meta.getTotalSize());
			try {
				int len = meta.getFilesCount();
				for(int i = 0; i < len; i++) {
					String fileName = meta.getFileSrc(i);
					// A refused name makes the whole download fail, just like a network error.
					if(!isRelativeInnerPath(fileName))
						throw new IOException("invalid file name: " + fileName);
					// Only the file path is URL-encoded; baseUrl is prepended exactly as given.
					String fileUrl = baseUrl + URIUtil.encodePath(fileName);
					File destFile = contentManager.getContentItemExternalFile(contentItem, fileName);
					
					// download file
					destFile.getParentFile().mkdirs();
					// Throws if the task is quitting, and adds the previous file's bytes to the
					// running total before this file starts.
					downloadHandler.startNewDownload();
					downloadFile(fileUrl, destFile, downloadHandler);
				}
			}
			catch (IOException e) {
				updateDownloadingState(contentItem, false);
				return failed();
			}
			catch(CanceledDownloadException e) {
				return cancelled();
			}			
	
			// A cancel that arrives after the last file still counts as cancelled, not succeeded.
			if(isQuitting())
				result = cancelled();
			else {				
				updateDownloadingState(contentItem, true);
				result = succeeded();
			}
		}
		
		return result;
	}

	/**
	 * Splits on both slash and backslash and rejects any ".." segment, e.g. "media/../../x.mp4"
	 * fails while "media/x.mp4" passes; a null name is accepted.
	 */
	private static boolean isRelativeInnerPath(String fileName) {
		if(fileName == null)
			return true;
		for(String part : fileName.split("[/\\\\]")) {
			if(part.equals(".."))
				return false;
		}
		return true;
	}

	private void downloadFile(String fileUrl, File destFile, NetUtils.IDownloadProgressListener downloadListener)
			throws IOException, CanceledDownloadException
	{		
		// An existing file is treated as complete, and one progress call adds its length so the
		// overall percent still counts it.
		boolean skipFile = destFile.exists();
		if(skipFile) {
			// call on progress once to update download progress
			downloadListener.onProgress(destFile.length());
			return;
		}
		
		// written under another name first, so a file cut off by a killed process is not skipped
		File partFile = new File(destFile.getPath() + ".part");
		try	{			
			_downloadFile(fileUrl, partFile, downloadListener);
			if(!partFile.renameTo(destFile))
				throw new IOException("cannot rename " + partFile);
		}
		catch(IOException e) {
			// The part file is removed on failure or cancel, so a later run starts that file from
			// scratch.
			partFile.delete();
			// propagate exception
			throw e;
		}
		catch(CanceledDownloadException e) {
			partFile.delete();
			// propagate exception
			throw e;
		}
	}
	
	private void _downloadFile(String fileUrl, File destFile, NetUtils.IDownloadProgressListener downloadListener)
			throws IOException, CanceledDownloadException 
	{				
		NetUtils.download(fileUrl, destFile, downloadListener);		
	}
	
	/**
	 * Clears the downloading flag and sets offline only on success; a database error is ignored,
	 * leaving only the in-memory item changed.
	 */
	private void updateDownloadingState(ContentItem contentItem, boolean downloadSucceeded) {   	
    	// update contentItem in database
		contentItem.setDownloadingFiles(false);
		contentItem.setOffline(downloadSucceeded);
		DatabaseHelper dbHelper = PlayerApp.getAppContext().getDbHelper();
		try {
			ContentItemDao dao = dbHelper.getContentItemDao();
			dao.update(contentItem);
		} catch (SQLException e) {			
		}
    }
	
	
	/**
	 * Turns per-file byte counts into one overall percent. m_totalDownloadedSize holds the bytes
	 * of finished files and m_currentDownloadedSize those of the file in progress; progress is
	 * reported only when the whole percent changes.
	 */
	private class DownloadHandler implements NetUtils.IDownloadProgressListener {

		private final long m_totalSize;
		private long m_totalDownloadedSize = 0;
		private long m_currentDownloadedSize = 0;
		private int m_currentProgress = 0;
		
		public DownloadHandler(long totalSize) {
			m_totalSize = totalSize;
		}

		public void startNewDownload() {
			if(isQuitting())
				throw new CanceledDownloadException();
			
			m_totalDownloadedSize += m_currentDownloadedSize;
			m_currentDownloadedSize = 0;
		}

		@Override
		public void onProgress(long downloadedSize) {
			if(isQuitting())
				throw new CanceledDownloadException();
			
			if(m_currentDownloadedSize != downloadedSize) {			
				m_currentDownloadedSize = downloadedSize;
				
				invalidateProgress();
			}
		}

		private void invalidateProgress() {
			if(m_totalSize <= 0)
				return;
			
			// Example: a total of 1000 bytes, finished files at 400 and the current file at 150
			// give 100 * 550 / 1000 = 55 in long arithmetic. The clamp keeps the result within
			// 0..100 when the real sizes exceed the metadata total. The method returns early when
			// the total is zero or negative, so there is no division by zero.
			int progress = (int)MathUtils.clamp(100 * (m_totalDownloadedSize + m_currentDownloadedSize) / m_totalSize, 0, 100);
			if(m_currentProgress != progress) {
				m_currentProgress = progress;
				updateProgress(progress);
			}
		}
	}
}
