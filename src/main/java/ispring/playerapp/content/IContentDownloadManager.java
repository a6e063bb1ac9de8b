/*
 * Contract for turning an item's offline mode on or off. Listeners may be null in the shown
 * implementation, and a false return means the request was refused.
 */
package ispring.playerapp.content;

import ispring.playerapp.data.ContentItem;

public interface IContentDownloadManager {

	public static interface IEnableOfflineModeListener {
		void onDownloadProgress(int progress);
		void onDownloadComplete();
		void onDownloadFailed();
	}
	
	public static interface IDisableOfflineModeListener {
		void onOfflineDisabled();
	}
	
	boolean enableContentItemOfflineMode(ContentItem contentItem, IEnableOfflineModeListener listener);
	boolean disableContentItemOfflineMode(ContentItem contentItem, IDisableOfflineModeListener listener);
	
}
