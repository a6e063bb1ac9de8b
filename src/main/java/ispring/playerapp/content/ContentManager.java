/*
 * Handles storage for content items. It downloads and parses item metadata, builds each item's
 * directories, named by its numeric id, in internal storage and in the external Downloads
 * directory, and deletes items. Deleting first cancels the item's tasks; in the cancel callback it
 * then removes the internal directory, the external files and the database row, and notifies the
 * listener. Deleting several items counts the completions, so the caller's listener fires once.
 */
package ispring.playerapp.content;

import android.os.Environment;

import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.tasks.ITasksManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import utils.NetUtils;
import utils.filesystem.IFileManager;

public class ContentManager implements IContentManager {
	
	/**
	 * File name of the thumbnail inside an item's internal directory.
	 */
	private static final String THUMBNAIL_SRC = "thumb.png";
	
	private final IFileManager m_fileManager;
	private final ITasksManager m_tasksManager;
	private final ContentItemDao m_contentItemDao;
	
	public ContentManager(IFileManager fileManager, DatabaseHelper dbHelper, ITasksManager tasksManager) {
		m_fileManager = fileManager;
		m_contentItemDao = dbHelper.getContentItemDaoQuietly();
		m_tasksManager = tasksManager;
	}
	
	@Override
	public ContentItemMeta downloadContentItemMeta(String baseUrl) {
		ContentItemMeta meta;
		try {
			// The file name is appended to baseUrl directly, so baseUrl must end with a path
			// separator.
			String metaXml = NetUtils.get(baseUrl + "metainfo.xml");
			meta = ContentItemMetaParser.parse(metaXml);
		}
		catch(IOException e) {
			meta = null;
		}
		
		return meta;
	}
	
	@Override
	public void deleteContentItem(final ContentItem contentItem, final IContentDeleteListener listener) {
		int id = contentItem.getId();
		// An id of 0 is treated as an item with nothing to delete, so the listener is called at
		// once.
		if(id == 0) {
			if(listener != null) {
				listener.onContentDeleted();
			}
		}
		else {
			m_tasksManager.cancelContentItemTasks(contentItem, new ITasksManager.ICancelTasksListener() {
				@Override
				public void onCancel() {
					File internalDir = getContentItemInternalDir(contentItem);
					deleteDir(internalDir);
					deleteContentItemDownloadedFiles(contentItem);
					try {
						m_contentItemDao.delete(contentItem);
					} catch (SQLException e) {
					}
					if(listener != null) {
						listener.onContentDeleted();
					}
				}
			});
		}
	}
	
	@Override
	public void deleteContentItems(Collection<ContentItem> contentItems, final IContentDeleteListener listener) {
		final int itemCount = contentItems.size();
		if(itemCount == 0) {
			if(listener != null) {
				listener.onContentDeleted();
			}
		}
		else {
			// Without a caller listener, each item is deleted with a null listener.
			IContentDeleteListener itemDeleteListener = null;
			
			if(listener != null) {
				itemDeleteListener = new IContentDeleteListener() {
					private AtomicInteger m_deletedItemCount = new AtomicInteger();

					@Override
					public void onContentDeleted() {
						// Completions are counted with an AtomicInteger, and the caller is
						// notified only at the last one. For example, with 3 items the third
						// callback fires it. Items with id 0 count too, since they call back at
						// once.
						if(m_deletedItemCount.incrementAndGet() == itemCount) {
							listener.onContentDeleted();
						}
					}
				};
			}
		
			for(ContentItem contentItem : contentItems) {
				deleteContentItem(contentItem, itemDeleteListener);
			}
		}
	}

	@Override
	public void deleteContentItemDownloadedFiles(ContentItem contentItem) {
		// External files are left in place when external storage is not writable.
		if(m_fileManager.isExternalDirWritable()) {
			File externalDir = getContentItemExternalDir(contentItem);
			deleteDir(externalDir);
		}
	}
	
	private void deleteDir(File dir) {
		try {
			// Errors are ignored; FileUtils.deleteDirectory returns quietly when the directory
			// does not exist.
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
		}
	}
	
	@Override
	public File getContentItemInternalDir(ContentItem contentItem) {
		File internalDir = m_fileManager.getInternalDir();
		// For example, id 42 maps to the directory "42" under the internal directory.
		return new File(internalDir, Integer.toString(contentItem.getId()));
	}
	
	@Override
	public File getContentItemInternalFile(ContentItem contentItem, String file) {
		return new File(getContentItemInternalDir(contentItem), file);
	}
	
	@Override
	public File getContentItemThumbnailFile(ContentItem contentItem) {
		return getContentItemInternalFile(contentItem, THUMBNAIL_SRC);
	}
	
	@Override
	public String getContentItemThumbnailPath(ContentItem contentItem) {
		return getContentItemThumbnailFile(contentItem).getAbsolutePath();
	}
	
	private File getContentItemsExternalDir() {
		return m_fileManager.getExternalDir(Environment.DIRECTORY_DOWNLOADS);
	}
	
	@Override
	public File getContentItemExternalDir(ContentItem contentItem) {
		return new File(getContentItemsExternalDir(), Integer.toString(contentItem.getId()));
	}
	
	@Override
	public File getContentItemExternalFile(ContentItem contentItem, String file) {
		return new File(getContentItemExternalDir(contentItem), file);
	}
	
	@Override
	public String getContentItemExternalFilePath(ContentItem contentItem, String file) {
		return getContentItemExternalFile(contentItem, file).getAbsolutePath();
	}

}
