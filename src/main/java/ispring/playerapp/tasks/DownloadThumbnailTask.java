/*
 * Downloads a content item's thumbnail into the content manager's thumbnail file, shrinks it in
 * place to fit a fixed box, and clears the item's downloading-thumbnail flag in the database. A
 * failed download skips the resize but still clears the flag and reports failure. A cancelled task
 * returns before either step, leaving the flag set.
 */
package ispring.playerapp.tasks;

import com.telly.groundy.TaskResult;

import ispring.playerapp.PlayerApp;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import utils.BitmapUtils;
import utils.DimensionUtils;
import utils.NetUtils;

public class DownloadThumbnailTask extends BaseContentItemTask {
	
	/**
	 * Limits in dp; resizeThumbnail converts them to pixels for the device's density.
	 */
	private static final int MAX_THUMBNAIL_WIDTH = 200;
    private static final int MAX_THUMBNAIL_HEIGHT = 150;
	
	@Override
	protected TaskResult doInBackground() {
		ContentItem contentItem = getContentItem();
		
		IContentManager contentManager = PlayerApp.getAppContext().getContentManager();
		File thumbnail = contentManager.getContentItemThumbnailFile(contentItem);
		thumbnail.getParentFile().mkdirs();
		
		boolean thumbnailDownloaded = true;							
		// download thumbnail from network...	
		String thumbnailUrl = contentItem.getAbsoluteThumbnailUrl();			
		try {
			// Any IOException only marks the download as failed; the task goes on to clear the
			// flag.
			NetUtils.download(thumbnailUrl, thumbnail);
		} catch (IOException e) {
			thumbnailDownloaded = false;
		}	
	
		final TaskResult result;
		if(isQuitting())
			result = cancelled();
		else {
			if(thumbnailDownloaded)
				resizeThumbnail(thumbnail);
			updateThumbnailDownloadingFlag(contentItem);			
			
			result = boolToResult(thumbnailDownloaded);
		}
		
		return result;
	}
	
	private void updateThumbnailDownloadingFlag(ContentItem contentItem) {
		contentItem.setDownloadingThumbnail(false);
		DatabaseHelper helper = PlayerApp.getAppContext().getDbHelper();
		try {
			ContentItemDao dao = helper.getContentItemDao();
			dao.update(contentItem);
		} catch (SQLException e) {			
		}						
	}    
    
    private void resizeThumbnail(File thumbnail) {  
    	// resize downloaded thumbnail
    	int maxThumbnailWidth = DimensionUtils.dpToPx(getContextEx(), MAX_THUMBNAIL_WIDTH);
		int maxThumbnailHeight = DimensionUtils.dpToPx(getContextEx(), MAX_THUMBNAIL_HEIGHT);   	
    	String thumbnailPath = thumbnail.getAbsolutePath();
    	// Source and destination are the same path, so the resized image overwrites the downloaded
    	// file.
    	BitmapUtils.resizeImage(thumbnailPath, thumbnailPath, maxThumbnailWidth, maxThumbnailHeight);     	
    }
}
