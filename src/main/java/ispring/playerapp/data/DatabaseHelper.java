/*
 * Opens and versions the SQLite database that holds ContentItem and TincanRequestModel rows, using
 * ORMLite's open helper. A new database gets both tables. An upgrade drops the tables and rebuilds
 * them, so stored rows do not survive a version change. The typed DAOs are created on first
 * request and cached in fields; the "Quietly" variants turn SQLException into RuntimeException for
 * callers that cannot declare it.
 */
package ispring.playerapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    private static final String DATABASE_NAME = "isplayer.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes all stored rows.
     */
    private static final int DATABASE_VERSION = 6;

    private ContentItemDao m_contentItemDao = null;
    private TincanRequestModelDao m_tincanRequestDao = null;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        try
        {
            TableUtils.createTable(connectionSource, ContentItem.class);
            TableUtils.createTable(connectionSource, TincanRequestModel.class);
        }
        catch (SQLException e)
        {
            throw new RuntimeException("db creation failed", e);
        }
    }

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
            // ignoreErrors is false, so a missing table makes this throw and the upgrade fails.
            TableUtils.dropTable(connectionSource, ContentItem.class, false);
            // The tincan table is dropped only from version 4 on. Going from 3 to 6 drops only the
            // content table, and onCreate then creates both.
            if (oldVersion >= 4)
            {
                TableUtils.dropTable(connectionSource, TincanRequestModel.class, false);
            }
            onCreate(sqLiteDatabase, connectionSource);
        }
        catch (SQLException e)
        {
            throw new RuntimeException("db upgrade from version " + oldVersion + " failed", e);
        }
    }

    public ContentItemDao getContentItemDao() throws SQLException
    {
        // Lazily created and cached without synchronization; ORMLite's getDao returns the class
        // named in the table annotation's daoClass, which is why the cast-free assignment works.
        if (m_contentItemDao == null)
        {
            m_contentItemDao = getDao(ContentItem.class);
        }
        return m_contentItemDao;
    }

    public ContentItemDao getContentItemDaoQuietly()
    {
        try
        {
            return getContentItemDao();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    public TincanRequestModelDao getTincanRequestDao() throws SQLException
    {
        if (m_tincanRequestDao == null)
        {
            m_tincanRequestDao = getDao(TincanRequestModel.class);
        }
        return m_tincanRequestDao;
    }

    public TincanRequestModelDao getTincanRequestDaoQuietly()
    {
        try
        {
            return getTincanRequestDao();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the inherited connection source. DAOs already cached in the fields above keep the
     * source they were built with, so call this before the first DAO getter.
     */
    public void setConnectionSource(AndroidConnectionSource connectionSource)
    {
        this.connectionSource = connectionSource;
    }
}
