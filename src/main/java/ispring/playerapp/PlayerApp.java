/*
 * Application subclass that builds the shared components once at process start and serves them
 * through IAppContext. onCreate wires them via createAppContext, publishes this object in a static
 * field, and then starts the tin can service. Components are built in dependency order: first the
 * database helper, file manager and task manager, then the content manager on top of them, then
 * tincan storage and its sender, and last the download manager, which receives the helper, task
 * manager and content manager.
 */
package ispring.playerapp;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ispring.playerapp.content.ContentDownloadManager;
import ispring.playerapp.content.ContentDownloadManager_;
import ispring.playerapp.content.ContentManager;
import ispring.playerapp.content.IContentDownloadManager;
import ispring.playerapp.content.IContentManager;
import ispring.playerapp.data.DatabaseHelper;
import ispring.playerapp.tasks.ITasksManager;
import ispring.playerapp.tasks.TasksManager;
import ispring.playerapp.tincan.ITincanSender;
import ispring.playerapp.tincan.ITincanStorage;
import ispring.playerapp.tincan.TincanSender;
import ispring.playerapp.tincan.TincanService_;
import ispring.playerapp.tincan.TincanStorage;

import utils.filesystem.FileManager;
import utils.filesystem.IFileManager;

public class PlayerApp
        extends Application
        implements IAppContext
{

    /**
     * Set only in onCreate, so getAppContext must not be called before that. With assertions
     * disabled, an earlier call returns null instead of failing.
     */
    private static IAppContext m_appContext;

    private DatabaseHelper m_dbHelper;
    private IFileManager m_fileManager;
    private ITasksManager m_tasksManager;
    private IContentManager m_contentManager;
    private ContentDownloadManager m_downloadManager;
    private ITincanStorage m_tincanStorage;
    private ITincanSender m_tincanSender;

    public static IAppContext getAppContext() {
        assert m_appContext != null;
        return m_appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_appContext = createAppContext();
        // Start tin can service.
        TincanService_.intent(this.getApplicationContext()).start();
    }

    /**
     * Fills the fields and returns this object. The order matters because ContentManager,
     * TincanSender and the download manager each take components built on earlier lines.
     */
    protected IAppContext createAppContext() {
        m_dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        m_fileManager = new FileManager(this);
        m_tasksManager = new TasksManager(this);

        m_contentManager = new ContentManager(m_fileManager, m_dbHelper, m_tasksManager);

        m_tincanStorage = new TincanStorage(m_dbHelper);
        m_tincanSender = new TincanSender(m_tincanStorage);

        // The download manager comes from ContentDownloadManager_.getInstance_ rather than a
        // constructor, so its dependencies are supplied through init right after.
        m_downloadManager = ContentDownloadManager_.getInstance_(this.getApplicationContext());
        m_downloadManager.init(m_dbHelper, m_tasksManager, m_contentManager);

        return this;
    }

    @Override
    public DatabaseHelper getDbHelper() {
        return m_dbHelper;
    }

    @Override
    public IFileManager getFileManager() {
        return m_fileManager;
    }

    @Override
    public ITasksManager getTasksManager() {
        return m_tasksManager;
    }

    @Override
    public IContentManager getContentManager() {
        return m_contentManager;
    }

    @Override
    public IContentDownloadManager getContentDownloadManager() {
        return m_downloadManager;
    }

    @Override
    public ITincanStorage getTincanStorage() {
        return m_tincanStorage;
    }

    @Override
    public ITincanSender getTincanSender() {
        return m_tincanSender;
    }
}
