package ispring.playerapp.activity;

import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ispring.playerapp.data.ContentItem;
import ispring.playerapp.data.ContentItemDao;
import ispring.playerapp.data.DatabaseHelper;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass that injects the content item DAO, releases its database helper on destroy and runs
 * loadContentItemMeta on BackgroundExecutor.
 */
public final class UriActivity_ extends UriActivity {

    private DatabaseHelper databaseHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The DAO is in place before the superclass onCreate starts loadContentItemMeta.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        databaseHelper_ = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            // getDao returns the daoClass named in @DatabaseTable, ContentItemDaoImpl.
            m_contentItemDao = ((ContentItemDao) databaseHelper_.getDao(ContentItem.class));
        } catch (SQLException e) {
            Log.e("UriActivity_", "Could not create DAO m_contentItemDao", e);
        }
    }

    @Override
    public void onDestroy() {
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void loadContentItemMeta(final String baseUrl, final String params) {
        // Empty id and serial with zero delay: the task is not queued behind other tasks and
        // cannot be cancelled by id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    UriActivity_.super.loadContentItemMeta(baseUrl, params);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
