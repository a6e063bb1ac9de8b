/*
 * Opens content items in the viewer activity and starts thumbnail downloads through the
 * application's task manager.
 */
package utils;

import android.content.Context;

import ispring.playerapp.IAppContext;
import ispring.playerapp.PlayerApp;
import ispring.playerapp.activity.ViewContentActivity_;
import ispring.playerapp.data.ContentItem;
import ispring.playerapp.tasks.ITasksManager;

public class ContentItemUtils {
    public static boolean showContentItem(Context context, ContentItem contentItem) {
        // Offline items open without any network check; otherwise ensureNetworkIsAvailable shows
        // an alert and false is returned without starting the activity.
        if (contentItem.isOffline() || NetUtils.ensureNetworkIsAvailable(context)) {
            ViewContentActivity_.intent(context).contentItem(contentItem).start();
            return true;
        }
        return false;
    }

    /**
     * The callback is passed straight to the task manager, which decides when and on which thread
     * it runs.
     */
    public static void downloadContentItemThumbnail(ContentItem contentItem, ITasksManager.IThumbnailTaskListener callback) {
        final IAppContext appContext = PlayerApp.getAppContext();
        final ITasksManager tasksManager = appContext.getTasksManager();
        tasksManager.startDownloadThumbnailTask(contentItem, callback);
    }
}
