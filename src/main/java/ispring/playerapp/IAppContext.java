/*
 * Single access point for the app's shared components: file manager, database helper, task
 * manager, content and download managers, and tincan storage and sender. PlayerApp implements it
 * and hands itself out through getAppContext.
 */
package ispring.playerapp;

import ispring.playerapp.content.IContentDownloadManager;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.tasks.ITasksManager;
import ispring.playerapp.tincan.ITincanSender;
import ispring.playerapp.tincan.ITincanStorage;

import utils.filesystem.IFileManager;

public interface IAppContext {

    IFileManager getFileManager();

    DatabaseHelper getDbHelper();

    ITasksManager getTasksManager();

    IContentManager getContentManager();

    IContentDownloadManager getContentDownloadManager();

    ITincanStorage getTincanStorage();

    ITincanSender getTincanSender();
}
