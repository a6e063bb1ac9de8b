/*
 * Checks what starting the Robolectric application sets up. PlayerApp itself must be the context
 * that getAppContext returns, and every manager accessor must return an object. The isplayer.db
 * database must hold both the content and tincan_request tables, and the TincanService_ subclass
 * must appear as a started service.
 */
package ispring.playerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import ispring.playerapp.tincan.TincanService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerAppTest {

    @Test
    public void startBuildsServicesTablesAndStartsTincanService() {
        PlayerApp app = (PlayerApp) RuntimeEnvironment.getApplication();
        IAppContext context = PlayerApp.getAppContext();
        assertSame(app, context);
        assertNotNull(context.getFileManager());
        assertNotNull(context.getTasksManager());
        assertNotNull(context.getContentManager());
        assertNotNull(context.getContentDownloadManager());
        assertNotNull(context.getTincanStorage());
        assertNotNull(context.getTincanSender());

        // sqlite_master is queried directly, so the count is 2 only when both named tables exist,
        // whatever other tables the database holds.
        Cursor tables = context.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('content', 'tincan_request')", null);
        assertEquals(2, tables.getCount());
        tables.close();
        assertEquals("isplayer.db", context.getDbHelper().getDatabaseName());

        // The test starts no service itself, so the recorded start comes from the application's
        // own startup.
        assertEquals(TincanService_.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
